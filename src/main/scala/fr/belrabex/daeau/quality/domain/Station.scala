package fr.belrabex.daeau.quality.domain

import play.api.libs.json.{Json, Reads}

/** The station asked for: by its code ({"code"}) or by its id and the user asking ({"id", "user"}). */
case class Station(id: Option[Int], code: Option[String], user: Option[String])

object Station {
  implicit val reads: Reads[Station] = Json.reads[Station]
}
