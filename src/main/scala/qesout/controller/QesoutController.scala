/*
 * Exports a Qesout csv on request over the RPC exchange. exportQesout validates the message with
 * qesoutReads, then walks the searched stations, their samples and each sample's analyses through
 * the DAOs. It returns the file base64-encoded inside JSON. initRPC2 registers exportQesout under
 * EXPORT_QESOUT.
 */
package qesout.controller

import java.util.Base64

import controllers.fileExport.XLSorCSVExportController
import dao.itf.AnalysisDao
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.daeau.quality.domain.input.SearchAnalysisInput
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import fr.belrabex.rabbitmq.util.LogUtil
import javax.inject.{Inject, Singleton}
import play.api.Configuration
import play.api.libs.functional.syntax._
import play.api.libs.json._
import qesout.model.{ExportQesoutAnalysisOutput, ExportQesoutSampleOutput}

@Singleton
class QesoutController @Inject()(implicit logUtil: LogUtil, analysisDao: AnalysisDao, qualitometerDao: QualitometerDao,
                                 xLSorCSVExportController: XLSorCSVExportController, configuration: Configuration) extends RPC2 {

  /**
   * Exports as a csv Qesout file the samples of the searched stations with their analyses: one
   * line per analysis, after its station's BSS code and its sample's columns (a sample without
   * analysis has its own line). The search criteria filter the samples on dates and producer, and
   * the optional campaigns filter both.
   */
  def exportQesout(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // A message without criterias, or whose campaignIds is not a list of integers, is answered
    // with {"error":400} after the JSON form of the errors is logged.
    message.validate(QesoutController.qesoutReads).fold(
      error => {
        logUtil.error("Error validate Json to get Qesout parameters :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      input => {
        val (criterias, campaignIds) = input
        // The header must list the cells each row holds, in the same order: codebss, then the
        // sample's columns, then the analysis columns.
        val header = ("codebss" +: (ExportQesoutSampleOutput.getHeaders() ++ ExportQesoutAnalysisOutput.getHeaders()))
          .map(h => ExportedData(Some(h)))
        // Each searched station costs one samples query, and each sample one analyses query. A
        // station with no sample adds no line.
        val rows = qualitometerDao.getAll(criterias.stations.map(_.toDouble)).flatMap(qualitometer =>
          analysisDao.export_qesout_prelevements(criterias, qualitometer.code, campaignIds).flatMap(sample => {
            val sampleCells = ExportedData(Some(qualitometer.code)) +: sample.toExportData()
            val analyses = analysisDao.export_qesout_analyses(sample.sampleNumber.toInt, qualitometer.code, campaignIds)
            // A sample with three analyses gives three lines, each repeating the station code and
            // the sample cells. A sample with none gives one line holding only those cells.
            if (analyses.isEmpty) Seq(sampleCells)
            else analyses.map(analysis => sampleCells ++ analysis.toExportData())
          }))
        val result = xLSorCSVExportController.exportFile("csv", header +: rows)
        Json.obj("file" -> Json.obj(
          "filename" -> "export_qesout.csv",
          "extension" -> "csv",
          "content" -> new String(Base64.getEncoder.encode(result)))).toString()
      }
    )
  }

  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, QesoutController.EXPORT_QESOUT, RoutingStore.RPC_EXCHANGE, Seq(
      (this.exportQesout, QesoutController.EXPORT_QESOUT, Some(QesoutController.qesoutReads.getClass), None)
    ))
}

object QesoutController {
  final val EXPORT_QESOUT = "EXPORT_QESOUT"

  /**
   * criterias is required. campaignIds may be absent or null and is then None, which exportQesout
   * passes unchanged to both DAO queries.
   */
  val qesoutReads: Reads[(SearchAnalysisInput, Option[Seq[Int]])] = (
    (JsPath \ "criterias").read[SearchAnalysisInput] and
      (JsPath \ "campaignIds").readNullable[Seq[Int]]
    ).tupled
}
