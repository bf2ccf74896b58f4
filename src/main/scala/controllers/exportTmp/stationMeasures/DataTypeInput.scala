/*
 * Decodes a JSON object with an integer id and a string name into a data-type entry.
 */
package controllers.exportTmp.stationMeasures

import play.api.libs.json.{JsPath, Reads}
import play.api.libs.functional.syntax._

case class DataTypeInput(
                      id: Int,
                      name: String)

object DataTypeInput {
  /**
   * A missing or wrongly typed id or name fails the whole read.
   */
  implicit val reads: Reads[DataTypeInput] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "name").read[String]
    )(DataTypeInput.apply _)
}
