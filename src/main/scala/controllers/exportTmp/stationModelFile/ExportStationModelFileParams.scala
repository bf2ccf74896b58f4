/*
 * Decodes the JSON of a station model-file export. Each entry holds a station, read with
 * StationLight.format, and an optional export type and file name. defaultReads wraps a list of
 * entries with optional start and end dates and a required model name, and returns them as a
 * tuple.
 */
package controllers.exportTmp.stationModelFile

import fr.belrabex.daeau.station.model.StationLight
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.{JsPath, Reads}
import play.api.libs.functional.syntax._

case class ExportStationModelFileParams(
                      station: StationLight,
                      exportType: Option[String],
                      filename: Option[String])

object ExportStationModelFileParams {
  /**
   * A missing or null exportType or filename becomes None, but a missing or invalid station makes
   * the whole read fail.
   */
  implicit val reads: Reads[ExportStationModelFileParams] = (
    (JsPath \ "station").read[StationLight](StationLight.format) and
      (JsPath \ "exportType").readNullable[String] and
      (JsPath \ "filename").readNullable[String]
    )(ExportStationModelFileParams.apply _)

  /**
   * The stations to export, the optional dates, and the name of the model file.
   */
  val defaultReads: Reads[(Seq[ExportStationModelFileParams], Option[DateTime], Option[DateTime], String)] = (
    (JsPath \ "exportData").read[Seq[ExportStationModelFileParams]] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime] and
      (JsPath \ "model").read[String]
    ).tupled
}
