/*
 * Builds one row of the declaration table and serialises it to JSON. Each row starts from a
 * sampling point and either one pump with its optional meter, or the pump names of the whole point
 * given as one string. Both auxiliary constructors copy the point's four installation fields. They
 * take each volume field from an optional EditionEmptyVolume, so every volume field is None when
 * no volume is given. The year and the antifreeze volume pass through unchanged.
 */
package domain.edition.agri.declaration

import domain.edition.agri.declaration.samplingPoint.{EditionCountingEquipment, EditionEquipment}
import fr.belrabex.daeau.referentials.sandreCode.model.SandreCode
import play.api.libs.json.{Format, Json}

/**
 * One row of the declaration table: a point with its pump (or the names of all its pumps), its
 * meter and its authorised volumes. The soil types are the table's columns, held by
 * EditionDeclarationTableau.
 */
case class EditionEquipmentInst(codeInstallation: Option[String],
                                nameInstallation: Option[String],
                                cityInstallation: Option[String],
                                cadastreInstallation: Option[String],
                                numberEquipment: Option[String],
                                numberCountingEquipment: Option[String],
                                serialNumberCountingEquipment: Option[String],
                                flowAllowed: Option[Double],
                                irrigatedArea: Option[Double],
                                totalVolumeAllowed: Option[Double],
                                totalVolumeAllowedEtiage: Option[Double],
                                resourceOrFlow: Option[String],
                                volumeAntifreeze: Option[Double],
                                year: Option[Int]) {

  /**
   * Builds a row for a single pump. The pump's number fills numberEquipment, and the meter's
   * number and serial number come from counter. Both meter fields are None when counter is None or
   * lacks them.
   */
  def this(point: EditionSamplingPoint, pump: EditionEquipment, counter: Option[EditionCountingEquipment],
           volume: Option[EditionEmptyVolume], groundTypes: Seq[SandreCode], year: Option[Int],
           volumeAntifreeze: Option[Double]) =
    // The arguments follow the primary constructor's order, so volumeAntifreeze comes before year
    // at the end. That is the reverse of this constructor's parameter order, and swapping them
    // would not compile.
    this(point.codeInstallation, point.nameInstallation, point.cityInstallation, point.cadastreInstallation,
      pump.numberEquipment, counter.flatMap(_.numberCountingEquipment), counter.flatMap(_.serialNumberCountingEquipment),
      volume.flatMap(_.flowAllowed), volume.flatMap(_.irrigatedArea), volume.flatMap(_.totalVolumeAllowed),
      volume.flatMap(_.totalVolumeAllowedEtiage), volume.flatMap(_.resourceOrFlow), volumeAntifreeze, year)

  /**
   * Builds a row for the whole point. pumpsNames goes into numberEquipment and both meter fields
   * stay None, so the row has no meter columns.
   */
  def this(point: EditionSamplingPoint, pumpsNames: Option[String], volume: Option[EditionEmptyVolume],
           groundTypes: Seq[SandreCode], year: Option[Int], volumeAntifreeze: Option[Double]) =
    this(point.codeInstallation, point.nameInstallation, point.cityInstallation, point.cadastreInstallation,
      pumpsNames, None, None, volume.flatMap(_.flowAllowed), volume.flatMap(_.irrigatedArea),
      volume.flatMap(_.totalVolumeAllowed), volume.flatMap(_.totalVolumeAllowedEtiage), volume.flatMap(_.resourceOrFlow),
      volumeAntifreeze, year)
}

object EditionEquipmentInst {
  /**
   * The macro-derived Format uses each field name as its JSON key. It leaves out None fields on
   * write and reads a missing or null key as None.
   */
  implicit val format: Format[EditionEquipmentInst] = Json.format[EditionEquipmentInst]
}
