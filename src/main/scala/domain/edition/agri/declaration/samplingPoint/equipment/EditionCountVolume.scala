/*
 * Holds one meter volume over a period as a material id, optional start and end dates and an
 * optional volume. It is built from a material chronicle and serialised to JSON.
 */
package domain.edition.agri.declaration.samplingPoint.equipment

import fr.belrabex.daeau.materiel.domain.model.MaterielChronicle
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Format, Json}

/**
 * A volume read or estimated on a meter over a period.
 */
case class EditionCountVolume(idMat: Long, date: Option[DateTime], endDate: Option[DateTime], volume: Option[Double]) {

  /**
   * measureDate becomes the period start, endDate its end and the chronicle value the volume.
   */
  def this(chronicle: MaterielChronicle) = this(chronicle.idMat, chronicle.measureDate, chronicle.endDate, chronicle.value)
}

object EditionCountVolume {
  /**
   * The imported Joda reads and writes let the macro handle both Option[DateTime] fields.
   */
  implicit val format: Format[EditionCountVolume] = Json.format[EditionCountVolume]
}
