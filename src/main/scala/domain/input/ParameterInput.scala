package domain.input

import play.api.libs.json._

/**
 * The parameter codes to look for, among the analyses of the qualitometers (ids).
 */
case class ParameterInput(parameters: Seq[String],
                          qualitometers: Seq[Double])

object ParameterInput {
  implicit val reads: Reads[ParameterInput] = Json.reads[ParameterInput]
}
