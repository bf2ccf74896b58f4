package domain.input

import play.api.libs.json.{Json, Reads}

/**
 * A change (updateType INSERT or DELETE) of a parameter of the selection code; num names the parameter to delete.
 */
case class SelectionParameterInput(updateType: String,
                                   code: String,
                                   num: Option[Int],
                                   parameterCode: Option[String],
                                   unitCode: Option[String],
                                   listType: Option[Double])

object SelectionParameterInput {
  implicit val reads: Reads[SelectionParameterInput] = Json.reads[SelectionParameterInput]
}
