package domain.output

import model.SelectionParameter
import play.api.libs.json.{Json, OWrites}

/**
 * A parameter listed under a selection: code is the selection asked for, childCode the child selection that holds
 * the parameter, if any.
 */
case class SelectionParameterOutput(code: String,
                                    childCode: Option[String],
                                    num: Int,
                                    parameterCode: Option[String],
                                    unitCode: Option[String],
                                    listType: Option[Double])

object SelectionParameterOutput {
  def toSelectionParameterOutput(parameter: SelectionParameter, code: String,
                                 childCode: Option[String] = None): SelectionParameterOutput =
    SelectionParameterOutput(code, childCode, parameter.num, parameter.parameterCode, parameter.unitCode,
      parameter.listType)

  implicit val writes: OWrites[SelectionParameterOutput] = Json.writes[SelectionParameterOutput]
}
