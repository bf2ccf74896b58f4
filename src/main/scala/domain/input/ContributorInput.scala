package domain.input

import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
  * Contributor, as the referential service gives it
  *
  * @param id   Contributor code
  * @param name Name
  */
case class ContributorInput(id: Int,
                            name: Option[String]
                           )

object ContributorInput {
  implicit val reads: Reads[ContributorInput] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "name").readNullable[String]
    ) (ContributorInput.apply _)
}
