package controllers

import javax.inject.Inject

import dao.itf.AnalysisDao
import fr.belrabex.daeau.quality.domain.output.QualitometerListOutput
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}

/**
 * The lists of qualitometers. Every handler returns a JSON string, with failures encoded as {"error": code}.
 */
class QualitometerListController @Inject()(qualitometerDao: QualitometerDao,
                                           analysisDao: AnalysisDao,
                                           logUtil: LogUtil) {

  /** The qualitometers that have analyses of the taxon (a parameter code). */
  def getQualitometerbyTaxon(message: JsValue): String =
    message.validate[String](QualitometerListOutput.readCode).fold(
      error => {
        logUtil.info(s"Bad request : " + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      taxon => {
        val qualitometers = qualitometerDao.getAll()
        val ids = analysisDao.getStationByParameters(qualitometers, Seq(taxon)).toSet
        Json.toJson(qualitometers.filter(q => ids.contains(q.id)).map(QualitometerListOutput(_))).toString
      })
}
