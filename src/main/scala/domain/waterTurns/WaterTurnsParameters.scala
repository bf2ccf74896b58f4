/*
 * Carries three optional filters, a text search and two lists of Long ids, with a JSON format
 * derived for them.
 */
package domain.waterTurns

import ai.x.play.json.Jsonx
import play.api.libs.json._

case class WaterTurnsParameters(
                               search: Option[String],
                               equipments: Option[Seq[Long]],
                               idExploitations: Option[Seq[Long]]
                               )

object WaterTurnsParameters {
  /**
   * Jsonx builds the reads and writes from the case class's fields.
   */
  implicit val format: Format[WaterTurnsParameters] = Jsonx.formatCaseClass[WaterTurnsParameters]
}
