/*
 * Contract for reading a unit's station links on a connection that the caller supplies. Guice
 * defaults it to AnormManagementUnitsStationLinkDao.
 */
package fr.belrabex.daeau.referentials.managementUnits.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.managementUnits.anorms.AnormManagementUnitsStationLinkDao
import fr.belrabex.daeau.referentials.managementUnits.model.ManagementUnitStationLink

@ImplementedBy(classOf[AnormManagementUnitsStationLinkDao])
trait ManagementUnitsStationLinkDao {
  /**
   * The caller must already hold an open Connection.
   */
  def getManagementUnitStationLinkWC(managementCode: Long)(implicit c: Connection): Seq[ManagementUnitStationLink]
}
