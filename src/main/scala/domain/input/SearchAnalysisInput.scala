/*
 * Holds the criteria of an analysis research and converts them both ways through a Format derived
 * by Jsonx.
 */
package domain.input

import org.joda.time.DateTime
import ai.x.play.json.Jsonx
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * Only user is mandatory; every other filter is optional, and stations defaults to an empty list.
 */
case class SearchAnalysisInput(
    filter: Option[String],
    searchType: Option[String],
    support: Option[String],
    selection: Option[String],
    selectionResults: Option[Seq[String]],
    parameter: Option[String],
    unit: Option[String],
    method: Option[String],
    producer: Option[Int],
    laboratory: Option[Int],
    quantificationControl: Option[Boolean],
    contributor: Option[Int],
    network: Option[String],
    status: Option[String],
    qualification: Option[String],
    startDate: Option[DateTime],
    endDate: Option[DateTime],
    user: String,
    stations: Seq[String] = Seq()
)

object SearchAnalysisInput {
    /**
     * The type of this Format is inferred and not declared. startDate and endDate go through the
     * imported JodaReads and JodaWrites implicits.
     */
    implicit val format = Jsonx.formatCaseClass[SearchAnalysisInput]
}
