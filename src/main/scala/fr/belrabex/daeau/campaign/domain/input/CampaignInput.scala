package fr.belrabex.daeau.campaign.domain.input

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

object CampaignInput {
  /**
   * Reads {"id": campaign id, "user": login} as (campaign id, login).
   */
  val idAndUserRead: Reads[(Double, String)] = (
    (JsPath \ "id").read[Double] and
      (JsPath \ "user").read[String]
    ).tupled
}
