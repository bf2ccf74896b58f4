package model

import fr.belrabex.daeau.iaeau.model.IAVal
import play.api.libs.json.{Json, OWrites}

/**
 * The conformity of an analysis (numAnalyse of the sample numSample of a qualitometer), as the IA chain gives it:
 * conform, or the code of the control (analyses_controles) it fails.
 */
case class ConformityResult(stationId: Double, numSample: Double, numAnalyse: Double, conform: Boolean,
                            control: Option[Int])

object ConformityResult {
  /**
   * A row of the chain's output: station id, sample number, analysis number, 1 when conform, the failed control.
   */
  def toResult(row: Seq[IAVal]): ConformityResult =
    ConformityResult(row.head.value.get, row(1).value.get, row(2).value.get, row(3).value.contains(1d),
      row(4).value.map(_.toInt))

  implicit val writes: OWrites[ConformityResult] = Json.writes[ConformityResult]
}
