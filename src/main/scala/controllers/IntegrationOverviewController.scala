package controllers

import javax.inject.Inject

import dao.itf.IntegrationOverviewDao
import dao.rpc.IAEauDao
import domain.input.ConformityFilter
import domain.output.StationConformityOutput
import fr.belrabex.daeau.quality.domain.input.AnalyseConformityInput
import fr.belrabex.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}
import play.api.libs.ws.WSClient

/**
 * The overview of the analyses that a job integrates: their controls, their conformity and their outliers. Every
 * handler returns a JSON string, with failures encoded as {"error": code}.
 */
class IntegrationOverviewController @Inject()(integrationOverviewDao: IntegrationOverviewDao,
                                              iaEauDao: IAEauDao)
                                             (implicit logUtil: LogUtil, ws: WSClient) {

  def getAllAnalysisControl(message: JsValue): String =
    Json.toJson(integrationOverviewDao.getAllAnalysisControl()).toString

  /**
   * For each station of the filter, its analyses sampled between the job's dates; with conformitySandre their
   * conformity (against the bounds of the filter's threshold), with outliers the results that stand out from those
   * sampled before, both given by the IA chain.
   */
  def getAllAnalysisConformity(message: JsValue): String = {
    message.validate[(String, ConformityFilter)](ConformityFilter.userAndFilterRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => {
        val (user, filter) = input
        val thresholds = filter.threshold.map(integrationOverviewDao.getThreshold).getOrElse(Seq())
        val result = integrationOverviewDao.getStations(filter.stations).map(station => {
          val analysis = integrationOverviewDao.getAnalysis(station.code, station.id, filter)
          val conformity =
            if (filter.conformitySandre.contains(true)) iaEauDao.getConformityResult(user, analysis, thresholds)
            else Seq()
          val outliers =
            if (filter.outliers.contains(true)) {
              val previous = integrationOverviewDao.getPreviousAnalysis(station.code, station.id, filter.jobStartDate)
              iaEauDao.getOutlierResult(user, analysis, previous, analysis.flatMap(_.parameter).distinct, station.id)
            } else Seq()
          StationConformityOutput(station, analysis, conformity, outliers)
        })
        Json.toJson(result).toString
      })
  }

  def updateAnalysisConformity(message: JsValue): String = {
    message.validate[Seq[AnalyseConformityInput]](AnalyseConformityInput.inputRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      analysis => Json.obj("update" -> integrationOverviewDao.updateAnalysis(analysis)).toString
    )
  }
}
