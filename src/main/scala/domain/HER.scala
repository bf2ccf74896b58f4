package domain

import play.api.libs.functional.syntax._
import play.api.libs.json.{Reads, _}

/**
  * Hydro-ecoregion
  *
  * @param code Sandre code
  * @param name Name
  */
case class HER(code: Int,
               name: String
              )

object HER {
  implicit val reads: Reads[HER] = (
    (JsPath \ "code").read[Int] and
      (JsPath \ "name").read[String]
    ) (HER.apply _)
}
