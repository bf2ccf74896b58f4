/*
 * Reads {"idsScenarios": [ids]} with a macro that takes the key from the field name.
 */
package coclickeau.utils

import play.api.libs.json._

/**
 * The scenarios to compare.
 */
case class ParameterComparison(idsScenarios: Seq[Long])

object ParameterComparison {
  implicit val reads: Reads[ParameterComparison] = Json.reads[ParameterComparison]
}
