package controllers

import javax.inject.Inject

import dao.itf.{AnalysisDao, SampleDao}
import dao.rpc.ParameterDao
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.rabbitmq.util.LogUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._
import utils.FunctionUtil.toDouble

/**
 * The calculated parameters of the operations.
 */
class CalculateParameterController @Inject()(parameterDao: ParameterDao,
                                             sampleDao: SampleDao,
                                             analysisDao: AnalysisDao,
                                             qualitometerDao: QualitometerDao,
                                             logUtil: LogUtil) {

  /**
   * Reads {"user": login, "operations": [{"qualitometer": station id, "id": operation id}]} as (login, operations).
   */
  val operationsRead: Reads[(String, Seq[(Double, Double)])] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "operations").read(Reads.seq((
        (JsPath \ "qualitometer").read[Double] and
          (JsPath \ "id").read[Double]
        ).tupled))
    ).tupled

  /**
   * In the sample of each operation, a result of a parameter that the referential gives a calculation (a factor) and
   * a computed parameter code gives a result of the computed parameter: the result times the factor. A computed
   * parameter that the sample holds already is left as it is. Answers {"insert": number of analyses written}.
   */
  def calculateOperationParameters(message: JsValue): String = {
    message.validate[(String, Seq[(Double, Double)])](operationsRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => {
        val (user, operations) = input
        val parameters = parameterDao.getCalculateParameters()
        val inserted = operations.map { case (qualitometerId, operationId) =>
          (qualitometerDao.get(qualitometerId.toInt), sampleDao.findByOperation(qualitometerId, operationId)) match {
            case (Some(qualitometer), Some(sample)) =>
              val computed = for {
                analysis <- analysisDao.getByStation(qualitometer.code, sample.id)
                parameter <- parameters.filter(p => analysis.parameter.contains(p.code))
                code <- parameter.computedParameterCode
                factor <- parameter.calculate.flatMap(toDouble)
                result <- analysis.result
                if analysisDao.getAnalysis(sample.id, code, qualitometer.code).isEmpty
              } yield analysis.copy(parameter = Some(code), result = Some(result * factor))
              analysisDao.insert(qualitometer.code, computed)
              computed.size
            case _ =>
              logUtil.error(s"No sample for operation $operationId of qualitometer $qualitometerId")
              0
          }
        }.sum
        logUtil.info(s"$inserted calculated analyses written for $user")
        Json.obj("insert" -> inserted).toString
      })
  }
}
