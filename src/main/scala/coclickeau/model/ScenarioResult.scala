/*
 * A scenario's value for one indicator, parsed by position from columns 1 to 5: scenario id,
 * scenario name, indicator id, indicator name and value. The names and the value may be null.
 */
package coclickeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * The value of an indicator in the result of a scenario.
 */
case class ScenarioResult(idScenario: Long, scenario: Option[String], idIndicator: Long, indicator: Option[String],
                          value: Option[Double])

object ScenarioResult {
  val parser: RowParser[ScenarioResult] =
    get[Long](1) ~ get[Option[String]](2) ~ get[Long](3) ~ get[Option[String]](4) ~ get[Option[Double]](5) map {
      case idScenario ~ scenario ~ idIndicator ~ indicator ~ value => ScenarioResult(idScenario, scenario, idIndicator, indicator, value)
    }
}
