package domain

import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, _}

/**
  * Result qualification
  *
  * @param code Sandre code
  * @param name Name
  */
case class Qualification(code: Int,
                         name: String
                        )

object Qualification {
  implicit val reads: Reads[Qualification] = (
    (JsPath \ "code").read[Int] and
      (JsPath \ "name").read[String]
    ) (Qualification.apply _)
}
