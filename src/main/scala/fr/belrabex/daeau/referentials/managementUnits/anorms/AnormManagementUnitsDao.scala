/*
 * Reads every management unit from aep_uge, sorted by codeuge, using one connection per call.
 */
package fr.belrabex.daeau.referentials.managementUnits.anorms

import anorm._
import fr.belrabex.daeau.referentials.managementUnits.itf.ManagementUnitsDao
import fr.belrabex.daeau.referentials.managementUnits.model.ManagementUnit
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormManagementUnitsDao @Inject()(implicit database: Database) extends ManagementUnitsDao {
  override def getAllManagementUnits: Seq[ManagementUnit] = database.withConnection { implicit c =>
    // A NULL codeuge fails the row because ManagementUnit reads it as a Long.
    SQL"select codeuge, identifiant, nom from aep_uge order by codeuge".as(ManagementUnit.parser.*)
  }
}
