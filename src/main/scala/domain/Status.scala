package domain

import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, _}

/**
  * Result status
  *
  * @param code Sandre code
  * @param name Name
  */
case class Status(code: Int,
                  name: String
                   )

object Status {
  /**
   * Both fields are required; a missing field or non-integer code fails the read.
   */
  implicit val reads: Reads[Status] = (
    (JsPath \ "code").read[Int] and
      (JsPath \ "name").read[String]
    ) (Status.apply _)
}
