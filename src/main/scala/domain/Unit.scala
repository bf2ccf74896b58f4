package domain

import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, _}

/**
  * Unit of a measure
  *
  * @param code Sandre code
  * @param name Name
  */
case class Unit(code: String,
                name: String,
                symbol: Option[String]
               )

object Unit {
  /**
   * symbol may be absent or null, giving None; code and name must be present.
   */
  implicit val reads: Reads[Unit] = (
    (JsPath \ "code").read[String] and
      (JsPath \ "name").read[String] and
      (JsPath \ "symbol").readNullable[String]
    ) (Unit.apply _)
}
