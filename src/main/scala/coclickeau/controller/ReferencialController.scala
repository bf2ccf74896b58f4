/*
 * Builds Excel downloads of the referentials. Each of the five handlers reads one referential
 * through ReferencialDao, turns every entity into a row of ExportedData and hands the name, the
 * header and the rows to excel. excel has XLSorCSVExportController build an xlsx file and wraps
 * its bytes, base64-encoded, in {"file": {filename, extension, content}}. The message, headers,
 * module and user arguments are all ignored.
 */
package coclickeau.controller

import java.util.Base64

import coclickeau.dao.itf.ReferencialDao
import coclickeau.model.{Culture, Referencial, RotationRule}
import controllers.fileExport.XLSorCSVExportController
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.rabbitmq.util.LogUtil
import javax.inject.{Inject, Singleton}
import play.api.libs.json._

/**
 * Excel exports of the referentials: every row of the referential under a header row, as the
 * base64 file JSON. The message is not read.
 */
@Singleton
class ReferencialController @Inject()(implicit logUtil: LogUtil, referencialDao: ReferencialDao,
                                      xLSorCSVExportController: XLSorCSVExportController) {

  def exportCulturesExcel(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    // Header titles must stay in the order toExportData writes its cells: id, name, family.
    excel("Export_Cultures", Culture.getHeaders, referencialDao.getCultures.map(_.toExportData()))

  def exportDrivingModesExcel(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    excel("Export_Modes_Conduite", Referencial.getHeaders, referencialDao.getDrivingModes.map(_.toExportData()))

  def exportZonesExcel(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    excel("Export_Zones", Referencial.getHeaders, referencialDao.getZones.map(_.toExportData()))

  def exportIndicatorsExcel(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    excel("Export_Indicateurs", Referencial.getHeaders, referencialDao.getIndicators.map(_.toExportData()))

  def exportRotationRulesExcel(message: JsValue, headers: Map[String, Any], module: String, user: String): String =
    excel("Export_Regles_Rotation", RotationRule.getHeaders, referencialDao.getRotationRules.map(_.toExportData()))

  private def excel(name: String, header: Seq[String], rows: Seq[Seq[ExportedData]]): String = {
    // The header row is put first with +:, each title wrapped as Some, so an empty referential
    // still yields a file holding only that row.
    val data = xLSorCSVExportController.exportFile("xlsx", header.map(h => ExportedData(Some(h))) +: rows)
    Json.obj("file" -> Json.obj(
      "filename" -> (name + ".xlsx"),
      "extension" -> "xlsx",
      "content" -> new String(Base64.getEncoder.encode(data)))).toString()
  }
}
