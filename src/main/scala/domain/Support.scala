package domain

import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, _}

/**
  * Physical medium of the sample
  *
  * @param code Sandre code
  * @param name Name
  */
case class Support(code: String,
                   name: String
                  )

object Support {
  /**
   * Unlike Status, code is read as a string, so a numeric JSON code fails.
   */
  implicit val reads: Reads[Support] = (
    (JsPath \ "code").read[String] and
      (JsPath \ "name").read[String]
    ) (Support.apply _)
}
