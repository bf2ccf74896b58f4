/*
 * Decodes JSON into an operation input with Play JSON combinators, using Joda readers for the date
 * fields.
 */
package domain.input

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json._

case class OperationInput(dateStart: DateTime,
                          hourStart: Option[DateTime] = None,
                          qualitometer: Double,
                          point: Double)

object OperationInput {
  /**
   * A missing or null hourStart gives None; any other absent field makes the read fail.
   */
  implicit val reads: Reads[OperationInput] = (
    (JsPath \ "dateStart").read[DateTime] and
      (JsPath \ "hourStart").readNullable[DateTime] and
      (JsPath \ "qualitometer").read[Double] and
      (JsPath \ "point").read[Double]
    ) (OperationInput.apply _)
}
