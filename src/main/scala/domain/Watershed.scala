/*
 * Decodes a JSON object with a numeric id and string name into a Watershed.
 */
package domain

import play.api.libs.json._
import play.api.libs.functional.syntax._

case class Watershed(id: Double, name: String)
object Watershed{
  implicit val reads:Reads[Watershed] = (
      (JsPath \ "id").read[Double] and
      (JsPath \ "name").read[String]
   )(Watershed.apply _)
}
