/*
 * Serves qualitometer samples: each handler validates its JSON message, calls SampleDao and turns
 * the result or the failure into a JSON string. A validation error gives {"error": 400}, a missing
 * sample 404 and a failed insert 500.
 */
package controllers

import javax.inject.Inject

import dao.itf.SampleDao
import domain.input.SampleInput
import fr.belrabex.rabbitmq.util.LogUtil
import model.Sample
import play.api.libs.json.{JsError, JsValue, Json}

/**
 * The samples of the qualitometers. Every handler returns a JSON string, with failures encoded as {"error": code}.
 */
class SampleController @Inject()(sampleDao: SampleDao,
                                 logUtil: LogUtil) {

  def getSample(message: JsValue): String = {
    message.validate[(Int, Int)](Sample.sampleReads).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      sampleData => {
        // The pair is destructured as (qualitometer id, sample id) and passed to find in that
        // order, so sampleReads must yield the two values in that order.
        val (qualitometerId, sampleId) = sampleData
        sampleDao.find(qualitometerId, sampleId) match {
          case Some(sample) => Json.toJson(sample).toString
          case None =>
            logUtil.error(s"Sample $sampleId not found for qualitometer $qualitometerId")
            Json.obj("error" -> 404).toString
        }
      })
  }

  def create(message: JsValue): String = {
    message.validate[SampleInput].fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      sampleInput => {
        // The Sample is built with id 0 and only the qualitometer, start date, start hour and
        // operation from the input, and the id reported back is the one insert returns, not this
        // 0.
        sampleDao.insert(Sample(0, sampleInput.qualitometer, sampleInput.startDate, sampleInput.startHour,
          operation = Some(sampleInput.operation))) match {
          case Some(id) =>
            logUtil.info(s"Create sample $id for qualitometer ${sampleInput.qualitometer}")
            Json.obj("id" -> id).toString
          // An insert that answers None is logged as an error and answered with a 500 body.
          case _ =>
            logUtil.error(s"Error to create sample for qualitometer ${sampleInput.qualitometer}")
            Json.obj("error" -> 500).toString
        }
      })
  }

  /**
   * The station id is read as a Double, unlike the Int ids that getSample reads.
   */
  def getAllByStation(message: JsValue): String = {
    message.validate[Double](Sample.idRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      qualitometerId => Json.toJson(sampleDao.getAllByStation(qualitometerId)).toString
    )
  }
}
