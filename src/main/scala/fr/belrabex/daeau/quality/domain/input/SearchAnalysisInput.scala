/*
 * Carries the criteria of an analysis research from JSON to the code that runs it, and back. The
 * class has 27 fields, too many for play-json's own macros, so Jsonx builds the format. Dates use
 * the Joda Reads and Writes imported here.
 */
package fr.belrabex.daeau.quality.domain.input

import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * The criteria of an analysis research: the stations (ids), and optional filters. A single value
 * (parameter, producer, laboratory, unit) wins over its list; threshold names the quality threshold
 * to show beside the results.
 */
case class SearchAnalysisInput(filter: Option[String] = None,
                               searchType: Option[String] = None,
                               support: Option[String] = None,
                               selection: Option[String] = None,
                               selectionResults: Option[Seq[String]] = None,
                               parameter: Option[String] = None,
                               parameters: Option[Seq[String]] = None,
                               unit: Option[String] = None,
                               units: Option[Seq[String]] = None,
                               method: Option[String] = None,
                               producer: Option[Int] = None,
                               producers: Option[Seq[Int]] = None,
                               laboratory: Option[Int] = None,
                               laboratories: Option[Seq[Int]] = None,
                               quantificationControl: Option[Boolean] = None,
                               contributor: Option[Int] = None,
                               network: Option[String] = None,
                               status: Option[String] = None,
                               qualification: Option[String] = None,
                               groupCode: Option[Int] = None,
                               point: Option[String] = None,
                               campaign: Option[Int] = None,
                               threshold: Option[Int] = None,
                               startDate: Option[DateTime] = None,
                               endDate: Option[DateTime] = None,
                               user: Option[String] = None,
                               stations: Seq[String] = Seq())

object SearchAnalysisInput {
  /**
   * With UseDefaults, a missing key takes its field's default, so {} reads as a research with
   * every filter None and no stations. stations is the only field that is not an Option, and a
   * missing stations reads as an empty Seq instead of failing.
   */
  implicit val format: Format[SearchAnalysisInput] = Jsonx.formatCaseClassUseDefaults[SearchAnalysisInput]
}
