/*
 * Reads every AEP installation with its code, identifier, name, town code and coordinates, ordered
 * by installation code, through AEPModel.parser.
 */
package dao

import javax.inject.{Inject, Singleton}

import anorm._
import dao.itf.AEPDao
import model.AEPModel
import play.api.db.Database

@Singleton
class AnormAEPDao @Inject()(implicit database: Database) extends AEPDao {

  override def getAEP(): Seq[AEPModel] = database.withConnection { implicit c =>
    SQL"select codeinstallation, identifiant, nom, codecommune, x, y from aep_installations order by codeinstallation"
      .as(AEPModel.parser.*)
  }
}
