/*
 * Pairs an analysis found by a research with the identity of its qualitometer and writes the pair
 * as JSON.
 */
package domain.output

import domain.SearchAnalysisResult
import fr.belrabex.daeau.quality.model.Qualitometer
import model.Analysis
import org.joda.time.DateTime
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/**
 * An analysis found by a research, with its sample and its qualitometer.
 */
case class SearchAnalysisOutput(qualitometer: Double,
                                qualitometerCode: String,
                                qualitometerName: Option[String],
                                sampleDate: Option[DateTime],
                                mainProducer: Option[Double],
                                operation: Option[Double],
                                mainSupport: Option[String],
                                analysis: Analysis)

object SearchAnalysisOutput {
  /**
   * Takes the qualitometer's id, code and name from the Qualitometer and everything else from the
   * result. The ids are not compared here, so the caller must pass the result's own qualitometer.
   */
  def apply(result: SearchAnalysisResult, qualitometer: Qualitometer): SearchAnalysisOutput =
    SearchAnalysisOutput(qualitometer.id, qualitometer.code, qualitometer.name, result.sampleDate, result.mainProducer,
      result.operation, result.mainSupport, result.analysis)

  /**
   * The macro writes need an implicit Writes for Analysis to be found, and they nest the analysis
   * as an object under "analysis".
   */
  implicit val writes: OWrites[SearchAnalysisOutput] = Json.writes[SearchAnalysisOutput]
}
