package fr.belrabex.daeau.iaeau.model

import play.api.libs.json.{Format, Json}

/** A dataset an IA chain gives back to the quality service: its rows. */
case class IAEauResult(data: Seq[Seq[IAVal]])

object IAEauResult {
  implicit val format: Format[IAEauResult] = Json.format[IAEauResult]
}
