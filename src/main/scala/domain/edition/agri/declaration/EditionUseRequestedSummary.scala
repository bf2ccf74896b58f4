/*
 * Carries optional usage and sampling-point counts plus a text volume estimate, convertible to and
 * from JSON.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Jsonx

case class EditionUseRequestedSummary(
  usageCount: Option[Int] = None,
  samplingPointCount: Option[Int] = None,
  requestedEstimatedVolume: Option[String] = None)

object EditionUseRequestedSummary {
  /**
   * Lives in the companion, so JSON reads and writes of this class find it without an import.
   */
  implicit val format = Jsonx.formatCaseClass[EditionUseRequestedSummary]
}
