/*
 * Reads the supports of analyses_supports as code and name pairs, ordered by code; callers inject
 * the trait, and Guice binds it to the Anorm class, which parses each row with
 * SupportLight.parser.
 */
package fr.belrabex.daeau.referentials.support.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.support.model.SupportLight
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormSupportDao])
trait SupportDao {
  def getAllLight: Seq[SupportLight]
}

@Singleton
class AnormSupportDao @Inject()(implicit database: Database) extends SupportDao {
  override def getAllLight: Seq[SupportLight] = database.withConnection { implicit c =>
    SQL"select code, nom from analyses_supports order by code".as(SupportLight.parser.*)
  }
}
