/*
 * Contract for listing management units. Guice falls back to AnormManagementUnitsDao when no other
 * binding exists.
 */
package fr.belrabex.daeau.referentials.managementUnits.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.managementUnits.anorms.AnormManagementUnitsDao
import fr.belrabex.daeau.referentials.managementUnits.model.ManagementUnit

@ImplementedBy(classOf[AnormManagementUnitsDao])
trait ManagementUnitsDao {
  def getAllManagementUnits: Seq[ManagementUnit]
}
