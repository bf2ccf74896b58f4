package domain.territory


import ai.x.play.json.Jsonx

case class TerritoryUgeParams(volumesShow: String, stepTime: Option[Int], scenarioYear: Option[Int])

object TerritoryUgeParams {
  /**
   * formatCaseClass yields a Format, so this reads JSON as well as writing it.
   */
  implicit val writer = Jsonx.formatCaseClass[TerritoryUgeParams]
}
