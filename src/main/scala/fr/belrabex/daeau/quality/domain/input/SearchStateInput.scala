package fr.belrabex.daeau.quality.domain.input

import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Format, Json}

/** The criteria of a quality states research: the dates, a state type ("" for all) and the stations' codes. */
case class SearchStateInput(startDate: Option[DateTime], endDate: Option[DateTime], stateType: String, stations: Seq[String])

object SearchStateInput {
  implicit val format: Format[SearchStateInput] = Json.format[SearchStateInput]
}
