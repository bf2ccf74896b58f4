/*
 * Declares the reads of station and analysis conformity, previous results, thresholds and analysis
 * controls, plus a batch update of analyses that returns an Int.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormIntegrationOverviewDao
import domain.ThresholdFormatConformity
import domain.input.ConformityFilter
import fr.belrabex.daeau.quality.domain.input.AnalyseConformityInput
import fr.belrabex.daeau.quality.model.{AnalyseConformity, StationConformity}
import model.{AnalyseResult, AnalysisControl}
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormIntegrationOverviewDao])
trait IntegrationOverviewDao {
  def getStations(stations: Seq[String]): Seq[StationConformity]
  def getAnalysis(code: String, id: Double, filter: ConformityFilter): Seq[AnalyseConformity]
  def getPreviousAnalysis(code: String, id: Double, date: DateTime): Seq[AnalyseResult]
  def getThreshold(id: Int): Seq[ThresholdFormatConformity]
  def updateAnalysis(analysis: Seq[AnalyseConformityInput]): Int
  /**
   * Here id comes before code, the reverse of getAnalysis and getPreviousAnalysis, so callers
   * passing arguments by position must keep this order.
   */
  def getAnalysisConformityByDate(id: Double,
                                  code: String,
                                  startDate: DateTime,
                                  endDate: DateTime): Seq[AnalyseConformity]
  def getAllAnalysisControl(): Seq[AnalysisControl]
}
