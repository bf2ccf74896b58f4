/*
 * Answers OASIS export requests. Each public method validates its message, then gets declaration
 * ids either from a survey through OasisDao or straight from the message. It passes them to
 * export, which builds a header row and one row per meter. XLSorCSVExportController makes the file
 * from those rows, and it is returned base64-encoded inside a JSON object.
 */
package oasis.controller

import java.util.Base64

import controllers.fileExport.XLSorCSVExportController
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.rabbitmq.util.LogUtil
import javax.inject.{Inject, Singleton}
import oasis.dao.itf.OasisDao
import oasis.model.{OasisCounter, OasisExportInput, OasisExportsInput}
import play.api.libs.json._

/**
 * OASIS exports: the meters of the declared sampling points, of a survey or of some declarations.
 * Each answers the base64 file JSON, {"error":400} on a bad message and {"error":404} when there is
 * no declaration.
 */
@Singleton
class OasisExportController @Inject()(implicit logUtil: LogUtil, oasisDao: OasisDao,
                                      xLSorCSVExportController: XLSorCSVExportController) {

  /**
   * A message that does not validate as OasisExportInput is logged and answered with
   * {"error":400}, before any query runs.
   */
  def exportOasis(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[OasisExportInput].fold(
      error => {
        logUtil.error("Error validate id survey or type : " + error)
        Json.obj("error" -> 400).toString()
      },
      input => export(oasisDao.getSurveyDeclarations(input.idSurvey), input.typeFile, "Export_OASIS_Enquete")
    )
  }

  def exportDeclarationsOasis(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate[OasisExportsInput].fold(
      error => {
        logUtil.error("Error validate ids declarations or type : " + error)
        Json.obj("error" -> 400).toString()
      },
      input => export(input.idsDeclarations, input.typeFile, "Export_OASIS_Declarations")
    )
  }

  private def export(idsDeclarations: Seq[Long], typeFile: String, name: String): String =
    // An empty id list answers 404 without querying meters. Declarations with no meter row still
    // give a file that holds only the header row.
    if (idsDeclarations.isEmpty) {
      Json.obj("error" -> 404).toString()
    } else {
      val header = OasisCounter.getHeaders.map(h => ExportedData(Some(h)))
      val data = xLSorCSVExportController.exportFile(typeFile,
        header +: oasisDao.getDeclarationsCounters(idsDeclarations).map(_.toExportData()))
      // For the survey export with typeFile "csv", the filename is "Export_OASIS_Enquete.csv". The
      // base64 bytes are plain ASCII, so turning them into a String keeps them intact.
      Json.obj("file" -> Json.obj(
        "filename" -> (name + "." + typeFile),
        "extension" -> typeFile,
        "content" -> new String(Base64.getEncoder.encode(data)))).toString()
    }
}
