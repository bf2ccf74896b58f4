/*
 * Decodes from JSON a link between a qualitometer and a contributor. The two ids are required and
 * the other four fields are optional.
 */
package domain.input

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json._

/**
  * Link between a qualitometer and a contributor, as the station service gives it
  */
case class QualitometerContributorLinkInput(idStation: Double,
                                            idContributor: Int,
                                            internalReference: Option[String],
                                            contributorType: Option[Int],
                                            startDate: Option[DateTime],
                                            endDate: Option[DateTime]
                                           )

object QualitometerContributorLinkInput {
  /**
   * The dates are read with the DateTime reads of the imported JodaReads. A missing or null
   * optional field becomes None, but a present value of the wrong type fails the whole read.
   */
  implicit val reads: Reads[QualitometerContributorLinkInput] = (
    (JsPath \ "idStation").read[Double] and
      (JsPath \ "idContributor").read[Int] and
      (JsPath \ "internalReference").readNullable[String] and
      (JsPath \ "contributorType").readNullable[Int] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime]
    ) (QualitometerContributorLinkInput.apply _)
}
