/*
 * Looks up the units of analyses_unites, either one by its code or all ordered by code; Guice
 * binds the trait to the Anorm class, which borrows a connection for each call.
 */
package fr.belrabex.daeau.referentials.unit.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.unit.model.UnitLight
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormUnitDao])
trait UnitDao {
  def getUnit(code: String): Option[UnitLight]

  def getAllLight: Seq[UnitLight]
}

@Singleton
class AnormUnitDao @Inject()(implicit database: Database) extends UnitDao {
  override def getUnit(code: String): Option[UnitLight] = database.withConnection { implicit c =>
    // $code is bound as a query parameter, and singleOpt gives None when no unit has this code but
    // fails when several rows share it.
    SQL"select code, nom, symbole from analyses_unites where code = $code".as(UnitLight.parser.singleOpt)
  }

  override def getAllLight: Seq[UnitLight] = database.withConnection { implicit c =>
    SQL"select code, nom, symbole from analyses_unites order by code".as(UnitLight.parser.*)
  }
}
