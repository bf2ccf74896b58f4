package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAnalysisDao
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.daeau.quality.domain.input.SearchAnalysisInput
import fr.belrabex.daeau.quality.domain.output.SearchAnalysisOutput
import fr.belrabex.daeau.quality.model.QualitometerLight
import qesout.model.{ExportQesoutAnalysisOutput, ExportQesoutSampleOutput}

@ImplementedBy(classOf[AnormAnalysisDao])
trait AnalysisDao {
  /**
   * The qualitometer is a String code here, while searchAnalysis takes QualitometerLight values.
   */
  def export_qesout_analyses(prel : Int, qualitometer : String, campaignIds: Option[Seq[Int]]) : Seq[ExportQesoutAnalysisOutput]
  /**
   * campaignIds is an Option, so None and an empty Seq are different inputs.
   */
  def export_qesout_prelevements(criterias: SearchAnalysisInput, qualitometer : String, campaignIds: Option[Seq[Int]]) : Seq[ExportQesoutSampleOutput]
  def searchAnalysis(criterias: SearchAnalysisInput, qualitometers: Seq[QualitometerLight]) : Seq[SearchAnalysisOutput]
  def exportAnalysisCSV(criterias : SearchAnalysisInput) : Seq[Seq[ExportedData]]
}
