/*
 * Holds four optional summary values, two integer counts and two strings, with a Play JSON format
 * for reading and writing them.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class EditionUseRealSummary(usageCount: Option[Int] = None,
												samplingPointCount: Option[Int] = None,
												realCountIndex: Option[String] = None,
												realEstimatedVolume: Option[String] = None
												)

object EditionUseRealSummary {
  /**
   * Jsonx builds the format from the case class fields, so renaming a field changes its JSON key.
   */
  implicit val format: Format[EditionUseRealSummary] = Jsonx.formatCaseClass[EditionUseRealSummary]
}
