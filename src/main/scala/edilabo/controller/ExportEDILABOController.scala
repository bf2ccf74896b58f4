/*
 * Builds the EDILABO planning export of a campaign. It validates the JSON parameters, lists the
 * campaign's qualitometers and fetches each one's samples for the period. It then looks up each
 * sample's point and makes one row of cells per sample. XLSorCSVExportController turns the header
 * and the rows into file bytes, which are returned base64-encoded in a JSON string. Bad parameters
 * and an empty campaign give JSON error codes, while an unknown export type throws an exception.
 */
package edilabo.controller

import java.util.Base64

import controllers.fileExport.XLSorCSVExportController
import dao.itf.{QualitometerPointDao, SampleDao}
import edilabo.domain.EDILABOParamPlanning
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.rabbitmq.util.LogUtil
import javax.inject.{Inject, Singleton}
import play.api.libs.json._

@Singleton
class ExportEDILABOController @Inject()(implicit logUtil: LogUtil, qualitometerPointDao: QualitometerPointDao,
                                        sampleDao: SampleDao, xLSorCSVExportController: XLSorCSVExportController) {

  /**
   * There are 13 headers: seven for the station cells and six for the sample cells.
   */
  val planningHeaders = Seq("Code_BSS", "Nom_Station", "Code_Commune", "Commune", "X", "Y", "Projection", "Numéro_Prélèvement",
    "Date_Prélèvement", "Heure_Prélèvement", "Référence_Producteur", "Identifiant_Point", "Nom_Point")

  /**
   * Exports the planning of a campaign: one line per sample of each of its qualitometers in the
   * period (a qualitometer without sample has one line of its own), with the sample's point.
   * Returns {"error":404} when the campaign has no qualitometer.
   */
  def exportPlanning(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[EDILABOParamPlanning].fold(
      error => {
        logUtil.error("Error validate EDILABO planning parameters : " + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      params => {
        // xlsm files take the extension xlsx, but exportFile still receives the exportType as it
        // was given.
        val extension = params.exportType match {
          case "csv" => "csv"
          case "xlsx" | "xlsm" => "xlsx"
          case _ => throw new Exception("Unkwnown Export Type")
        }
        val qualitometers = qualitometerPointDao.getAllEDILABOByCampaign(params.idCampaign)
        if (qualitometers.isEmpty) {
          Json.obj("error" -> 404).toString()
        } else {
          val rows = qualitometers.flatMap(q => {
            // The projection is truncated to integer text, while x and y keep their default number
            // text.
            val stationCells = Seq(q.codeBss, q.name, q.townCode, q.townName, q.x.map(_.toString), q.y.map(_.toString),
              q.projection.map(_.toInt.toString)).map(ExportedData(_))
            val samples = sampleDao.getByDate(q.id, params.startDate, params.endDate)
            // A qualitometer without samples gives a row of only the seven station cells, shorter
            // than the header row.
            if (samples.isEmpty) Seq(stationCells)
            else samples.map(sample => {
              // Each sample needs one DAO call, with the qualitometer id and the operation code
              // both truncated to Int. A sample without an operation code gets empty point cells.
              val point = sample.operationCode.flatMap(operation => sampleDao.getcodePoint(q.id.toInt, operation.toInt))
              stationCells ++ Seq(sample.sampleNumber.map(_.toInt.toString), sample.date.map(_.toString("dd/MM/yyyy")),
                sample.hour.map(_.toString("HH:mm:ss")), sample.producerReference, point.flatMap(_.identifier),
                point.flatMap(_.name)).map(ExportedData(_))
            })
          })
          // The header row is put before the data rows, with each header wrapped in Some.
          val result = xLSorCSVExportController.exportFile(params.exportType, planningHeaders.map(h => ExportedData(Some(h))) +: rows)
          Json.obj("file" -> Json.obj(
            "filename" -> s"export_planning_edilabo.$extension",
            "extension" -> extension,
            "content" -> new String(Base64.getEncoder.encode(result)))).toString()
        }
      }
    )
  }
}
