package oasis.util

import fr.belrabex.daeau.agri_mobile.links.declaration.updatedCounter.UpdatedCounter
import fr.belrabex.daeau.materiel.domain.model.variousMateriel.VariousMateriel

/**
 * Equipment types and serial numbers as the OASIS exports and the editions write them: a type is
 * written as its code.
 */
object OasisUtil {

  def getCoutingEquipmentType(counterType: Option[Long]): Option[String] = counterType.map(_.toString)

  def getVariousMatType(variousMateriel: VariousMateriel): Option[String] = variousMateriel.materielType.map(_.toString)

  def getOASISCoutingEquipmentType(variousMateriel: VariousMateriel): Option[String] =
    getCoutingEquipmentType(variousMateriel.materielType)

  /**
   * The serial number the declaration gives the meter, else the equipment's own, else "".
   */
  def getSerialNumber(variousMateriel: VariousMateriel, updatedCounter: UpdatedCounter): String =
    updatedCounter.serialNumber.orElse(variousMateriel.serialNumber).getOrElse("")
}
