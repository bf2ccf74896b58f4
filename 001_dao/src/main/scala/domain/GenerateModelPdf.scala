package domain

import play.api.libs.json._
import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder

case class GenerateModelPdf (jobExecutionId:Option[Long],
                             outFile : String,
                             pdfJsonString :String,
                             fileNameJasper :String)

object GenerateModelPdf {
  /**
   * Jsonx derivation requires the imported Encoders.encoder in scope to map field names to JSON
   * keys.
   */
  implicit val generateModelPdfWrites: Writes[GenerateModelPdf] = Jsonx.formatCaseClass[GenerateModelPdf]
  implicit val generateModelPdfRead = Jsonx.formatCaseClass[GenerateModelPdf]

}
