/*
 * Three parameters, two optional, with a Play JSON format derived by macro.
 */
package domain.territory


import ai.x.play.json.Jsonx

case class TerritoryUgeParams(volumesShow: String, stepTime: Option[Int], scenarioYear: Option[Int])

object TerritoryUgeParams {
  implicit val format = Jsonx.formatCaseClass[TerritoryUgeParams]
}
