package model

import play.api.libs.functional.syntax._
import play.api.libs.json.{JsArray, JsPath, Reads}

/**
 * The message of a data export: the rows of cells ("data") and the file type ("type": csv, xlsx
 * or xlsm).
 */
object ExportClass {
  val defaultReads: Reads[(JsArray, String)] = (
    (JsPath \ "data").read[JsArray] and
      (JsPath \ "type").read[String]
    ).tupled
}
