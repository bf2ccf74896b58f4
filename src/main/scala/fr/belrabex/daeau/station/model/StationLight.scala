package fr.belrabex.daeau.station.model

import play.api.libs.json.{Format, Json}

/** A station of any type, as the exports name it. */
case class StationLight(id: Int, stationType: String, code: Option[String], name: Option[String])

object StationLight {
  implicit val format: Format[StationLight] = Json.format[StationLight]
}
