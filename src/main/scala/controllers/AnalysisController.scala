package controllers

import javax.inject.Inject

import dao.itf.AnalysisDao
import domain.input.ParameterInput
import domain.output.IndicatorResultOutput
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}

/**
 * The results of the analyses of the qualitometers. Every handler returns a JSON string, with failures encoded as
 * {"error": code}.
 */
class AnalysisController @Inject()(analysisDao: AnalysisDao,
                                   qualitometerDao: QualitometerDao,
                                   logUtil: LogUtil) {

  def getQualityIndicatorsResults(message: JsValue): String = {
    message.validate[(Int, String, Seq[Int])](IndicatorResultOutput.indicatorResultsInputRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => {
        val (id, code, parameters) = input
        Json.toJson(analysisDao.getIndicatorResults(id, code, parameters)).toString
      })
  }

  /**
   * The ids of the qualitometers of the input that have analyses of one of its parameters.
   */
  def getStationsByParameterDetection(message: JsValue): String = {
    message.validate[ParameterInput].fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => Json.toJson(analysisDao.getStationByParameters(qualitometerDao.getAll(input.qualitometers), input.parameters)).toString
    )
  }
}
