/*
 * Builds Excel downloads of scenario results. Both handlers validate the message, fetch
 * ScenarioResult rows through ScenarioDao for the requested ids and reshape them into rows for
 * excel. excel puts the header row first, has XLSorCSVExportController build an xlsx file and
 * returns it base64-encoded in the file JSON. A message that fails validation is logged and
 * answers 400, and an empty result answers 404 rather than an empty file.
 */
package coclickeau.controller

import java.util.Base64

import coclickeau.dao.itf.ScenarioDao
import coclickeau.utils.ParameterComparison
import controllers.fileExport.XLSorCSVExportController
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.CommonReadUtil
import javax.inject.{Inject, Singleton}
import play.api.libs.json._

/**
 * Excel exports of scenario results, as the base64 file JSON; {"error":400} on a bad message and
 * {"error":404} when no scenario has a result.
 */
@Singleton
class TerritoryController @Inject()(implicit logUtil: LogUtil, scenarioDao: ScenarioDao,
                                    xLSorCSVExportController: XLSorCSVExportController) {

  /**
   * One line per indicator of the scenario's result: scenario, indicator, value.
   */
  def exportScenarioResultExcel(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(CommonReadUtil.idReads).fold(
      error => {
        logUtil.error("Error validate id scenario : " + error)
        Json.obj("error" -> 400).toString()
      },
      id => {
        val results = scenarioDao.getResults(Seq(id.toLong))
        // Each value cell carries the number as text, with format 0.00 and type number; a missing
        // value gives a None cell.
        if (results.isEmpty) Json.obj("error" -> 404).toString()
        else excel("Export_Resultat_Scenario", Seq("Scénario", "Indicateur", "Valeur"),
          results.map(r => Seq(ExportedData(r.scenario), ExportedData(r.indicator),
            ExportedData(r.value.map(_.toString), Some("0.00"), Some("number")))))
      }
    )
  }

  /**
   * One line per indicator, one column per compared scenario holding its value.
   */
  def exportScenariosComparison(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(ParameterComparison.reads).fold(
      error => {
        logUtil.error("Error validate scenarios to compare : " + error)
        Json.obj("error" -> 400).toString()
      },
      comparison => {
        val results = scenarioDao.getResults(comparison.idsScenarios)
        if (results.isEmpty) Json.obj("error" -> 404).toString()
        else {
          // Columns follow scenario id, not request order: asking for [7, 3] gives the column of
          // scenario 3 and then the column of scenario 7.
          val scenarios = results.map(r => (r.idScenario, r.scenario)).distinct.sortBy(_._1)
          // groupBy keeps no order, so rows are sorted by indicator id. Each row is the indicator
          // name and then one cell per scenario column; a scenario without a result for that
          // indicator gets a None cell.
          val rows = results.groupBy(r => (r.idIndicator, r.indicator)).toSeq.sortBy(_._1._1).map {
            case ((_, indicator), values) => ExportedData(indicator) +: scenarios.map(s =>
              ExportedData(values.find(_.idScenario == s._1).flatMap(_.value).map(_.toString), Some("0.00"), Some("number")))
          }
          // A nameless scenario gets an empty column title.
          excel("Export_Comparaison_Scenarios", "Indicateur" +: scenarios.map(_._2.getOrElse("")), rows)
        }
      }
    )
  }

  private def excel(name: String, header: Seq[String], rows: Seq[Seq[ExportedData]]): String = {
    val data = xLSorCSVExportController.exportFile("xlsx", header.map(h => ExportedData(Some(h))) +: rows)
    Json.obj("file" -> Json.obj(
      "filename" -> (name + ".xlsx"),
      "extension" -> "xlsx",
      "content" -> new String(Base64.getEncoder.encode(data)))).toString()
  }
}
