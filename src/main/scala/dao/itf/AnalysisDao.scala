/*
 * Declares the analysis data operations that Guice binds to AnormAnalysisDao by default. They
 * cover export rows for the qesout outputs and for CSV, two searchAnalysis overloads over
 * different criteria and qualitometer types, and reads and writes of Analysis records keyed by a
 * station string. They also cover indicator results. Both qesout exports take an optional list of
 * campaign ids alongside the qualitometer string.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAnalysisDao
import domain.output.IndicatorResultOutput
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.daeau.quality.domain.input.SearchAnalysisInput
import fr.belrabex.daeau.quality.domain.output.SearchAnalysisOutput
import fr.belrabex.daeau.quality.model.Qualitometer
import fr.belrabex.daeau.quality.model.QualitometerLight
import model.Analysis
import qesout.model.{ExportQesoutAnalysisOutput, ExportQesoutSampleOutput}

@ImplementedBy(classOf[AnormAnalysisDao])
trait AnalysisDao {
  def export_qesout_analyses(prel : Int, qualitometer : String, campaignIds: Option[Seq[Int]]) : Seq[ExportQesoutAnalysisOutput]
  def export_qesout_prelevements(criterias: SearchAnalysisInput, qualitometer : String, campaignIds: Option[Seq[Int]]) : Seq[ExportQesoutSampleOutput]
  def searchAnalysis(criterias: SearchAnalysisInput, qualitometers: Seq[QualitometerLight]) : Seq[SearchAnalysisOutput]
  def exportAnalysisCSV(criterias : SearchAnalysisInput) : Seq[Seq[ExportedData]]

  /**
   * No result type is declared, so in Scala this abstract method returns Unit.
   */
  def insert(code: String, analysisSeq: Seq[Analysis])
  /**
   * Because it is protected, only implementations and subtypes can call it; callers of the trait
   * cannot.
   */
  protected def createTableIfNotPresent(code: String): Unit
  def getAll(stationsBss: Seq[String]): Seq[Analysis]
  def getByStation(stationsBss: String): Seq[Analysis]
  /**
   * This overload narrows the station's analyses to a single sampleId.
   */
  def getByStation(stationsBss: String, sampleId: Double): Seq[Analysis]
  def get(stationsBss: String, analysisId: Double, sampleId: Double): Option[Analysis]
  /**
   * This overload is chosen by argument types: domain.input criteria with full Qualitometer
   * objects, rather than the quality package's input with QualitometerLight.
   */
  def searchAnalysis(criterias: domain.input.SearchAnalysisInput, qualitometers: Seq[Qualitometer]): Seq[domain.output.SearchAnalysisOutput]
  def getStationByParameters(qualitometers: Seq[Qualitometer], codes: Seq[String]): Seq[Double]

  def getAnalysis(sampleId: Double, parameterCode: String, stationsBss: String): Option[Analysis]

  def getIndicatorResults(id: Int, code: String, parameters: Seq[Int]): Seq[IndicatorResultOutput]
}
