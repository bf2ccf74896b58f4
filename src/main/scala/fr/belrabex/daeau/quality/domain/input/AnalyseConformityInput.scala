package fr.belrabex.daeau.quality.domain.input

import play.api.libs.json.{Json, Reads}

/**
 * The qualification and status to give an analysis (numAnalyse of the sample numSample) of a qualitometer once its
 * conformity is checked.
 */
case class AnalyseConformityInput(stationId: Double,
                                  numSample: Double,
                                  numAnalyse: Double,
                                  qualification: Option[String],
                                  status: Option[String])

object AnalyseConformityInput {
  implicit val reads: Reads[AnalyseConformityInput] = Json.reads[AnalyseConformityInput]

  /**
   * Reads an array of analyses.
   */
  val inputRead: Reads[Seq[AnalyseConformityInput]] = Reads.seq(reads)
}
