/*
 * Carries exploitation ids and a file type, convertible to and from Play JSON.
 */
package domain

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class ExportContactsSurveyParams(idsExploitations: Seq[Int], typeFile: String)

object ExportContactsSurveyParams {
  /**
   * Both reads and writes JSON, despite the name writer.
   */
  implicit val writer: Format[ExportContactsSurveyParams] = Jsonx.formatCaseClass[ExportContactsSurveyParams]
}
