/*
 * Exposes thresholds and their parameter thresholds over JSON messages and leaves storage to
 * ThresholdDao. get and getParameterThreshold read an (id, type label) pair and convert the label
 * to the DAO's numeric type through thresholdTypeNumber before querying. Malformed messages are
 * logged and answered with {"error": 400}, and an unknown threshold gives 404.
 */
package controllers

import javax.inject.Inject

import dao.itf.ThresholdDao
import domain.input.ThresholdUpdateInput
import fr.belrabex.rabbitmq.util.LogUtil
import model.{ParameterThreshold, Threshold}
import play.api.libs.json.{JsError, JsValue, Json}
import utils.ThresholdUtil

/**
 * The thresholds and their parameter thresholds. A threshold type is given by its number or its label (see
 * ThresholdUtil.getThresholdType). Every handler returns a JSON string, with failures encoded as {"error": code}.
 */
class ThresholdController @Inject()(thresholdDao: ThresholdDao,
                                    logUtil: LogUtil) {

  def get(message: JsValue): String = {
    message.validate[(Int, String)](ParameterThreshold.thresholdIdTypeRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => {
        val (id, thresholdType) = input
        // The DAO is queried with the type number, but the not-found log shows the label as
        // received.
        thresholdDao.get(id, thresholdTypeNumber(thresholdType)) match {
          case Some(threshold) => Json.toJson(threshold).toString
          case None =>
            logUtil.error(s"Threshold $id of type $thresholdType not found")
            Json.obj("error" -> 404).toString
        }
      })
  }

  /**
   * The message is ignored and every threshold is returned.
   */
  def getThreshold(message: JsValue): String = Json.toJson(thresholdDao.getAll()).toString

  def updateThreshold(message: JsValue): String = {
    message.validate[Threshold].fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      threshold => Json.obj("update" -> thresholdDao.update(threshold)).toString
    )
  }

  def getParameterThreshold(message: JsValue): String = {
    message.validate[(Int, String)](ParameterThreshold.thresholdIdTypeRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => {
        val (id, thresholdType) = input
        // There is no not-found case here: whatever sequence the DAO returns, including an empty
        // one, is serialised.
        Json.toJson(thresholdDao.getParameterThresholds(id, thresholdTypeNumber(thresholdType))).toString
      })
  }

  def updateThresholds(message: JsValue): String = {
    message.validate[Seq[ThresholdUpdateInput]](ThresholdUpdateInput.inputReads).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => Json.obj("update" -> thresholdDao.updateThresholds(input)).toString
    )
  }

  /**
   * Wraps the label in Some for ThresholdUtil.getThresholdType and unwraps the result with .get,
   * so a label that it maps to None throws NoSuchElementException out of the handler instead of
   * giving a 400 body.
   */
  private def thresholdTypeNumber(thresholdType: String): Int = ThresholdUtil.getThresholdType(Some(thresholdType)).get.toInt
}
