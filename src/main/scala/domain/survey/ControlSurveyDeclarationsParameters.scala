package domain.survey

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The survey, year and exploitations whose declarations are controlled. forceCheck may be absent.
 */
case class ControlSurveyDeclarationsParameters(idSurvey: Long, idExploitations: Seq[Long], year: Int,
                                               forceCheck: Option[Boolean])

object ControlSurveyDeclarationsParameters {
  implicit val format: Format[ControlSurveyDeclarationsParameters] = Jsonx.formatCaseClass[ControlSurveyDeclarationsParameters]
}
