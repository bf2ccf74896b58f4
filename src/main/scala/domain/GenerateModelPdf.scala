/*
 * Plain case class of four fields with a Play JSON format derived by Jsonx, so it can be written
 * to and read from JSON.
 */
package domain

import play.api.libs.json._
import ai.x.play.json.Jsonx

case class GenerateModelPdf (jobExecutionId:Option[Long],
                             outFile : String,
                             pdfJsonString :String,
                             fileNameJasper :String)

object GenerateModelPdf {
  /**
   * Jsonx derivation uses the field names as JSON keys.
   */
  implicit val generateModelPdfWrites: Writes[GenerateModelPdf] = Jsonx.formatCaseClass[GenerateModelPdf]
  /**
   * The same Jsonx derivation with its type inferred; it is the format used when this class is
   * read from JSON.
   */
  implicit val generateModelPdfRead = Jsonx.formatCaseClass[GenerateModelPdf]

}
