package domain

import play.api.libs.functional.syntax._
import play.api.libs.json._

case class Parameter(code: String, name: String)

object Parameter {
  /**
   * Only decoding is defined, and both keys must be present strings, or reading fails.
   */
  implicit val reads: Reads[Parameter] = (
    (JsPath \ "code").read[String] and
      (JsPath \ "name").read[String]
    ) (Parameter.apply _)
}
