/*
 * Decodes JSON messages about qualitometer quality states, passes the decoded values to
 * QualityStateDao and turns its answer back into a JSON string. Each handler that reads its
 * message validates it first, and any validation failure goes through badRequest without reaching
 * the DAO. Writes answer an object whose single key names the operation (update, insert or delete)
 * around the DAO result, while reads return the serialised DAO result directly. The two tupled
 * Reads give updateQualitometerAllStates and deleteQualitometerState their input shapes.
 */
package controllers

import javax.inject.Inject

import fr.belrabex.daeau.quality.domain.input.SearchStateInput
import fr.belrabex.daeau.quality.itf.QualityStateDao
import fr.belrabex.daeau.quality.model.QualitometerState
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.CommonReadUtil
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json._

/**
 * The quality states of the qualitometers. Every handler returns a JSON string, with failures encoded as {"error": code}.
 */
class QualityStateController @Inject()(qualityStateDao: QualityStateDao,
                                       logUtil: LogUtil) {

  /** {"id": qualitometer id, "states": [states]} */
  val updateReads: Reads[(Double, Seq[QualitometerState])] = (
    (JsPath \ "id").read[Double] and
      (JsPath \ "states").read[Seq[QualitometerState]]
    ).tupled

  /** {"qualitometer": qualitometer id, "stateId", "startDate"} */
  val deleteReads: Reads[(Double, Int, Option[DateTime])] = (
    (JsPath \ "qualitometer").read[Double] and
      (JsPath \ "stateId").read[Int] and
      (JsPath \ "startDate").readNullable[DateTime]
    ).tupled

  /**
   * Shared failure path for every validating handler: it logs the validation errors at info level,
   * so a malformed message leaves no error-level log entry, and returns the 400 body.
   */
  private def badRequest(error: JsError): String = {
    logUtil.info(s"Bad request : " + JsError.toJson(error).toString())
    Json.obj("error" -> 400).toString
  }

  /**
   * The message is read with CommonReadUtil.idReads into an Int qualitometer id.
   */
  def getQualitometerStates(message: JsValue): String =
    message.validate[Int](CommonReadUtil.idReads).fold(
      error => badRequest(JsError(error)),
      id => Json.toJson(qualityStateDao.getQualitometerStates(id)).toString)

  def updateQualitometerAllStates(message: JsValue): String =
    message.validate(updateReads).fold(
      error => badRequest(JsError(error)),
      states => Json.obj("update" -> qualityStateDao.updateAll(states._1, states._2)).toString)

  def searchQualitometerStates(message: JsValue): String =
    message.validate[SearchStateInput].fold(
      error => badRequest(JsError(error)),
      input => Json.toJson(qualityStateDao.searchStates(input)).toString)

  /**
   * Takes no input: the message is ignored and every state the DAO returns is serialised.
   */
  def getAllQualityStates(message: JsValue): String = Json.toJson(qualityStateDao.getAllStates()).toString

  def updateQualitometerState(message: JsValue): String =
    message.validate[QualitometerState].fold(
      error => badRequest(JsError(error)),
      state => Json.obj("update" -> qualityStateDao.update(state)).toString)

  def createQualitometerState(message: JsValue): String =
    message.validate[QualitometerState].fold(
      error => badRequest(JsError(error)),
      state => Json.obj("insert" -> qualityStateDao.create(state)).toString)

  /**
   * startDate may be absent, in which case None is passed to delete as its third argument.
   */
  def deleteQualitometerState(message: JsValue): String =
    message.validate(deleteReads).fold(
      error => badRequest(JsError(error)),
      state => Json.obj("delete" -> qualityStateDao.delete(state._1, state._2, state._3)).toString)
}
