package domain

import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
  * Qualitometer, as the quality service gives it
  *
  * @param id   Qualitometer id
  * @param code BSS code
  */
case class Qualitometer(id: Int,
                        code: String
                       )

object Qualitometer {
  implicit val reads: Reads[Qualitometer] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "code").read[String]
    ) (Qualitometer.apply _)
}
