/*
 * Converts a link between a qualitometer and a network to and from JSON. The reads need idStation
 * and idNetwork, while endDate may be missing or null.
 */
package domain.input

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/**
  * Link between a qualitometer and a network, as the station service gives it
  */
case class QualitometerNetworkLinkInput(idStation: Double,
                                        idNetwork: Int,
                                        endDate: Option[DateTime]
                                       )

object QualitometerNetworkLinkInput {
  implicit val reads: Reads[QualitometerNetworkLinkInput] = (
    (JsPath \ "idStation").read[Double] and
      (JsPath \ "idNetwork").read[Int] and
      (JsPath \ "endDate").readNullable[DateTime]
    ) (QualitometerNetworkLinkInput.apply _)

  /**
   * The macro writes use the same keys as the reads and leave endDate out when it is None, so a
   * written link can be read back.
   */
  implicit val writes: OWrites[QualitometerNetworkLinkInput] = Json.writes[QualitometerNetworkLinkInput]
}
