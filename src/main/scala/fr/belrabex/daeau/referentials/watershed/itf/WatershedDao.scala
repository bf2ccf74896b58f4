/*
 * Lists the watersheds of bassins_versants ordered by codebv; Guice binds the trait to the Anorm
 * class, which runs the query on a borrowed connection and parses each row with Watershed.parser.
 */
package fr.belrabex.daeau.referentials.watershed.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.watershed.model.Watershed
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormWatershedDao])
trait WatershedDao {
  def getAll(): Seq[Watershed]
}

@Singleton
class AnormWatershedDao @Inject()(implicit database: Database) extends WatershedDao {
  override def getAll(): Seq[Watershed] = database.withConnection { implicit c =>
    SQL"select codebv, nom from bassins_versants order by codebv".as(Watershed.parser.*)
  }
}
