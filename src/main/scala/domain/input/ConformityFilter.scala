/*
 * Defines a conformity query filter (job, date range, optional flags, station list) with JSON
 * parsing, including a reader for a body that pairs a user with a filter.
 */
package domain.input

import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

import scala.collection.Seq

case class ConformityFilter(job: String,
                            jobStartDate: DateTime,
                            jobEndDate: DateTime,
                            threshold: Option[Int],
                            conformitySandre: Option[Boolean],
                            outliers: Option[Boolean],
                            stations: Seq[String])

object ConformityFilter {

  /**
   * Derived format; the Joda imports above supply the DateTime reads and writes it needs.
   */
  implicit val conformityFilterFormat = Jsonx.formatCaseClass[ConformityFilter]

  /**
   * Expects a JSON object with a "user" string and a "filter" object; if either is missing or
   * malformed, the result is a JsError.
   */
  val userAndFilterRead: Reads[(String, ConformityFilter)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "filter").read[ConformityFilter]
    ).tupled

}
