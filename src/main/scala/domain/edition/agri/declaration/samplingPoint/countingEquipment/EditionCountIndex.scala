/*
 * Holds one meter index reading as a material id, an optional date and an optional value. It is
 * built from a material chronicle and serialised to JSON.
 */
package domain.edition.agri.declaration.samplingPoint.countingEquipment

import fr.belrabex.daeau.materiel.domain.model.MaterielChronicle
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Format, Json}

/**
 * An index reading of a meter.
 */
case class EditionCountIndex(idMat: Long, date: Option[DateTime], indexCountDb: Option[Double]) {

  /**
   * Maps the chronicle's measureDate to date and its value to indexCountDb.
   */
  def this(chronicle: MaterielChronicle) = this(chronicle.idMat, chronicle.measureDate, chronicle.value)
}

object EditionCountIndex {
  /**
   * Deriving this Format needs the imported Joda reads and writes for the Option[DateTime] field.
   */
  implicit val format: Format[EditionCountIndex] = Json.format[EditionCountIndex]
}
