package domain.output

import fr.belrabex.daeau.quality.model.{AnalyseConformity, StationConformity}
import model.{ConformityResult, OutlierResult}
import play.api.libs.json.{Json, OWrites}

/**
 * The analyses of a qualitometer that a conformity research finds, with their conformity and their outliers.
 */
case class StationConformityOutput(station: StationConformity,
                                   analysis: Seq[AnalyseConformity],
                                   conformity: Seq[ConformityResult],
                                   outliers: Seq[OutlierResult])

object StationConformityOutput {
  implicit val writes: OWrites[StationConformityOutput] = Json.writes[StationConformityOutput]
}
