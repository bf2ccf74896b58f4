package domain

import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
  * Piezometer, as the station service gives it
  *
  * @param id   Piezometer id
  * @param code BSS code
  */
case class Piezometer(id: Int,
                      code: String
                     )

object Piezometer {
  implicit val reads: Reads[Piezometer] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "code").read[String]
    ) (Piezometer.apply _)
}
