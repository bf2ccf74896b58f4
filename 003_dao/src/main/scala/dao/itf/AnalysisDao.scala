package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAnalysisDao
import domain.input.SearchAnalysisInput
import domain.output.{IndicatorResultOutput, SearchAnalysisOutput}
import fr.belrabex.daeau.quality.model.Qualitometer
import model.Analysis

/**
 * Guice injects AnormAnalysisDao whenever no module binds this trait explicitly.
 */
@ImplementedBy(classOf[AnormAnalysisDao])
trait AnalysisDao {
  /**
   * Declared without a result type, so it returns Unit and callers get no count of inserted rows.
   */
  def insert(code: String, analysisSeq: Seq[Analysis])
  protected def createTableIfNotPresent(code: String): Unit
  def getAll(stationsBss: Seq[String]): Seq[Analysis]
  def getByStation(stationsBss: String): Seq[Analysis]
  def getByStation(stationsBss: String, sampleId: Double): Seq[Analysis]
  def get(stationsBss: String, analysisId: Double, sampleId: Double): Option[Analysis]
  def searchAnalysis(criterias: SearchAnalysisInput, qualitometers: Seq[Qualitometer]): Seq[SearchAnalysisOutput]
  def getStationByParameters(qualitometers: Seq[Qualitometer], codes: Seq[String]): Seq[Double]

  def getAnalysis(sampleId: Double, parameterCode: String, stationsBss: String): Option[Analysis]

  def getIndicatorResults(id: Int, code: String, parameters: Seq[Int]): Seq[IndicatorResultOutput]
}
