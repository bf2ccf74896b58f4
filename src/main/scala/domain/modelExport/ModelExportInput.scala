package domain.modelExport

import controllers.exportTmp.stationModelFile.ExportStationModelFileParams
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Reads}

/** A station model file to fill: the station (its id, as text, and type), the model's name and the name of the result. */
case class ModelExportInput(user: String, stationId: String, stationType: String, filenameModelExport: String,
                            resultFileName: Option[String])

object ModelExportInput {
  /** stationId comes as a number or as text; user may be absent (the RPC gives it beside the message). */
  implicit val reads: Reads[ModelExportInput] = (
    (JsPath \ "user").readNullable[String].map(_.getOrElse("")) and
      ((JsPath \ "stationId").read[String] orElse (JsPath \ "stationId").read[Long].map(_.toString)) and
      (JsPath \ "stationType").read[String] and
      (JsPath \ "filenameModelExport").read[String] and
      (JsPath \ "resultFileName").readNullable[String]
    )(ModelExportInput.apply _)

  /** The input of one station of a model file export job, as the Jasper export of the same job names its user. */
  def toModelExportInput(params: ExportStationModelFileParams, model: String): ModelExportInput =
    ModelExportInput("NO_USER", params.station.id.toString, params.station.stationType, model, params.filename)
}
