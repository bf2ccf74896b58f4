/*
 * Turns JSON messages about water turns, their restrictions and slots into JSON reply strings.
 * Each handler that takes input validates the message against a Play JSON Reads. On failure it
 * returns the error string from ErrorUtil, which also receives logUtil; on success it calls the
 * matching AnormWaterTurnsDao method and serializes the result. The restriction and slot lookups
 * ignore their message.
 */
package controllers

import javax.inject.Inject

import dao.AnormWaterTurnsDao
import domain.waterTurns._
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

class WaterTurnsController @Inject()(logUtil: LogUtil, anormWaterTurnsDao: AnormWaterTurnsDao) {

  def getWaterTurns(message: JsValue): String = {
    message.validate[WaterTurnsParameters].fold(
      //error
      error => ErrorUtil.getJsonError(logUtil, "Can't valide WaterTurnsParameters from path : " + error),
      //sucess
      params =>
        Json.toJson(anormWaterTurnsDao.getWaterTurns(params)).toString()
    )
  }

  /**
   * Expects an object whose waterTurns field is an array, and each element needs an implicit
   * Reads[WaterTurns] in scope.
   */
  val waterTurns = (__ \ "waterTurns").read[Seq[WaterTurns]]

  def updateWaterTurns(message: JsValue): String = {
    message.validate(waterTurns).fold(
      //error
      error => ErrorUtil.getJsonError(logUtil, "Can't valide WaterTurnsrestrictions from path : " + error),
      //sucess
      params =>
        Json.obj("update" -> anormWaterTurnsDao.updateWaterTurns(params)).toString()
    )
  }

  /**
   * Replies with the DAO result under a delete key; the accepted id shape comes from
   * CommonReadUtil.idsRead.
   */
  def deleteWaterTurns(message: JsValue): String = {
    message.validate(CommonReadUtil.idsRead).fold(
      //error
      error => ErrorUtil.getJsonError(logUtil, "Can't valide id from path : " + error),
      //success
      params => Json.obj("delete" -> anormWaterTurnsDao.deleteWaterTurns(params)).toString()
    )
  }

  /**
   * Both fields are required, so a missing or mistyped one makes validation fail; success yields
   * the pair (idExploitations, idSlot).
   */
  val newWaterTurnsIds = (
      (__ \ "idExploitations").read[Seq[Int]] ~
      (__ \ "idSlot").read[Long]
    ).tupled

  def getNewWaterTurns(message: JsValue): String = {
    message.validate(newWaterTurnsIds).fold(
      //error
      error => ErrorUtil.getJsonError(logUtil, "Can't valide ids from path : " + error),
      //sucess
      { case (idExploitation, idSlot) =>
        Json.toJson(anormWaterTurnsDao.getNewWaterTurns(idExploitation, idSlot)).toString()
      }
    )
  }

  /**
   * The message is never read, so the reply depends only on the DAO.
   */
  def getWaterTurnsRestrictions(message: JsValue): String = {
    Json.toJson(anormWaterTurnsDao.getRestrictions()).toString()
  }

  def getWaterTurnsSlots(message: JsValue): String = {
    Json.toJson(anormWaterTurnsDao.getWaterTurnSlots()).toString()
  }

  val restrictions = (__ \ "restrictions").read[Seq[WaterTurnsRestriction]]

  def updateWaterTurnsRestrictions(message: JsValue): String = {
    message.validate(restrictions).fold(
      //error
      error => ErrorUtil.getJsonError(logUtil, "Can't valide WaterTurnsrestrictions from path : " + error),
      //sucess
      params =>
        Json.obj("update" -> anormWaterTurnsDao.updateRestrictions(params)).toString()
    )
  }

}
