/*
 * Groups a piezo's id and code with its irrigation data, optional calculated measures and last
 * measure date, with a derived JSON format.
 */
package domain.territory

import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import fr.belrabex.daeau.iaeau.model.CalculatedMeasure

case class PiezoIrrigDatas (
  piezoId: Long,
  piezoCode: String,
  datas: Seq[IrrigData],
  modelDatas: Option[Seq[CalculatedMeasure]] = None,
  lastMeasureDate: Option[DateTime] = None
)

object PiezoIrrigDatas {
  /**
   * Jsonx derives reads and writes from the fields, and the Joda imports supply the DateTime
   * conversion that lastMeasureDate needs.
   */
  implicit val format = Jsonx.formatCaseClass[PiezoIrrigDatas]
}
