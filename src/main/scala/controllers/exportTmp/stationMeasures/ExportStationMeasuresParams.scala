/*
 * Parses a JSON export request into a tuple: entries pairing a station with an optional export
 * type and file name, plus an optional date range and the required data types.
 */
package controllers.exportTmp.stationMeasures

import fr.belrabex.daeau.station.model.StationLight
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.{JsPath, Reads}
import play.api.libs.functional.syntax._

case class ExportStationMeasuresParams(
                      station: StationLight,
                      exportType: Option[String],
                      filename: Option[String])

object ExportStationMeasuresParams {
  /**
   * An absent or null exportType or filename gives None, while a missing station fails the whole
   * read.
   */
  implicit val reads: Reads[ExportStationMeasuresParams] = (
    (JsPath \ "station").read[StationLight](StationLight.format) and
      (JsPath \ "exportType").readNullable[String] and
      (JsPath \ "filename").readNullable[String]
    )(ExportStationMeasuresParams.apply _)

  /**
   * This must stay below reads, which it uses implicitly for exportData; object vals initialize in
   * order, so placed above it would capture null.
   */
  val defaultReads: Reads[(Seq[ExportStationMeasuresParams], Option[DateTime], Option[DateTime], Seq[DataTypeInput])] = (
    (JsPath \ "exportData").read[Seq[ExportStationMeasuresParams]] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime] and
      (JsPath \ "dataTypes").read[Seq[DataTypeInput]]
    ).tupled
}
