package oasis.model

import play.api.libs.json._

/**
 * The survey and the file type (csv, xlsx or xlsm) of an OASIS export.
 */
case class OasisExportInput(idSurvey: Long, typeFile: String)

object OasisExportInput {
  implicit val reads: Reads[OasisExportInput] = Json.reads[OasisExportInput]
}
