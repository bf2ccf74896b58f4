/*
 * Lists the water masses of masses_eaux ordered by code_me, and WatermassLight.parser reads each
 * row; Guice binds the trait to the Anorm class, which borrows a connection for the query.
 */
package fr.belrabex.daeau.referentials.watermass.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.watermass.model.WatermassLight
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormWatermassDao])
trait WatermassDao {
  def getAllLight(): Seq[WatermassLight]
}

@Singleton
class AnormWatermassDao @Inject()(implicit database: Database) extends WatermassDao {
  override def getAllLight(): Seq[WatermassLight] = database.withConnection { implicit c =>
    SQL"select code_me, libelle from masses_eaux order by code_me".as(WatermassLight.parser.*)
  }
}
