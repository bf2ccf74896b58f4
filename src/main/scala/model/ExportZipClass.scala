package model

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsArray, JsPath, Reads}

/**
 * One file of a zip export: its rows of cells ({value, cellType, format, color}), its type (csv,
 * xlsx or xlsm) and its name without extension.
 */
case class ExportZipClass(data: Option[Seq[JsArray]],
                          exportType: Option[String],
                          filename: Option[String])

object ExportZipClass {
  implicit val reads: Reads[ExportZipClass] = (
    (JsPath \ "data").readNullable[Seq[JsArray]] and
      (JsPath \ "exportType").readNullable[String] and
      (JsPath \ "filename").readNullable[String]
    )(ExportZipClass.apply _)

  /**
   * The files to put in the zip and the zip's name without extension.
   */
  val defaultReads: Reads[(Seq[ExportZipClass], String)] = (
    (JsPath \ "exportData").read[Seq[ExportZipClass]] and
      (JsPath \ "name").read[String]
    ).tupled

  /**
   * The paths of the job files, relative to UPLOAD_DIRECTORY, and the zip's name without extension.
   */
  val zipJobFilesRead: Reads[(Seq[String], String)] = (
    (JsPath \ "filesPath").read[Seq[String]] and
      (JsPath \ "zipName").read[String]
    ).tupled
}
