package controllers

import javax.inject.Inject

import dao.itf.AnalysisDao
import domain.input.SearchAnalysisInput
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}

/**
 * The research of analyses. Every handler returns a JSON string, with failures encoded as {"error": code}.
 */
class SearchAnalysisController @Inject()(analysisDao: AnalysisDao,
                                         qualitometerDao: QualitometerDao,
                                         logUtil: LogUtil) {

  /**
   * The analyses of the stations (BSS codes) of the input that match its criteria.
   */
  def qualityResearch(message: JsValue): String = {
    message.validate[SearchAnalysisInput].fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => {
        val qualitometers = input.stations.flatMap(code => qualitometerDao.get(code))
        Json.toJson(analysisDao.searchAnalysis(input, qualitometers)).toString
      })
  }
}
