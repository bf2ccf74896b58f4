package domain.input

import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json._

/**
 * The criteria of a research of indices: the qualitometers (ids), and optionally a parameter and the period of the
 * operations.
 */
case class SearchIndicesInput(stations: Seq[Double],
                              parameter: Option[Double] = None,
                              startDate: Option[DateTime] = None,
                              endDate: Option[DateTime] = None)

object SearchIndicesInput {
  implicit val reads: Reads[SearchIndicesInput] = Json.reads[SearchIndicesInput]
}
