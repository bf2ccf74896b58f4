/*
 * Lists the stations linked to a management unit from aep_uge_stations.
 */
package fr.belrabex.daeau.referentials.managementUnits.anorms

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.referentials.managementUnits.itf.ManagementUnitsStationLinkDao
import fr.belrabex.daeau.referentials.managementUnits.model.ManagementUnitStationLink
import javax.inject.Singleton

@Singleton
class AnormManagementUnitsStationLinkDao extends ManagementUnitsStationLinkDao {
  /**
   * Opens no connection of its own. It runs on the caller's implicit Connection and so joins the
   * caller's transaction. An unknown code gives an empty Seq.
   */
  override def getManagementUnitStationLinkWC(managementCode: Long)(implicit c: Connection): Seq[ManagementUnitStationLink] =
    SQL"""select codeuge, typestation, idstation, reel, previ, coeffreel, coeffprevi from aep_uge_stations
          where codeuge = $managementCode""".as(ManagementUnitStationLink.parser.*)
}
