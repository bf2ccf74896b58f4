package domain.input

import model.Threshold
import play.api.libs.json.{Json, Reads}

/**
 * A change (updateType INSERT, UPDATE or DELETE) of a threshold (dataType THRESHOLD), or (updateType INSERT or
 * DELETE) of one of its parameter thresholds (dataType PARAMETER_THRESHOLD, with parameterThreshold).
 */
case class ThresholdUpdateInput(dataType: String,
                                updateType: String,
                                threshold: Threshold,
                                parameterThreshold: Option[AnalysisThresholdInput])

object ThresholdUpdateInput {
  implicit val reads: Reads[ThresholdUpdateInput] = Json.reads[ThresholdUpdateInput]

  /**
   * Reads an array of changes.
   */
  val inputReads: Reads[Seq[ThresholdUpdateInput]] = Reads.seq(reads)
}
