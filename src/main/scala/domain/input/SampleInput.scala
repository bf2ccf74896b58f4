/*
 * Decodes JSON into a sample input with Play JSON combinators and Joda date readers.
 */
package domain.input

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json._

case class SampleInput(qualitometer: Double,
                       startDate: DateTime,
                       startHour: DateTime,
                       operation: Double)

object SampleInput {
  /**
   * Unlike the operation reader, every field here is required, so a missing startHour fails the
   * whole read.
   */
  implicit val reads: Reads[SampleInput] = (
    (JsPath \ "qualitometer").read[Double] and
      (JsPath \ "startDate").read[DateTime] and
      (JsPath \ "startHour").read[DateTime] and
      (JsPath \ "operation").read[Double]
    ) (SampleInput.apply _)
}
