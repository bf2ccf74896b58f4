/*
 * Reads and writes user superpositions through SuperpositionDao, with one handler per operation,
 * each turning its JSON message into DAO arguments and the DAO answer into a JSON string. A
 * message that fails validation is logged at info level and answered with {"error": 400}. Only
 * getSuperposition can answer 404.
 */
package controllers

import javax.inject.Inject

import dao.itf.SuperpositionDao
import domain.Superposition
import domain.input.SuperpositionInput
import fr.belrabex.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}

/**
 * The superpositions of the users. Every handler returns a JSON string, with failures encoded as {"error": code}.
 */
class SuperpositionController @Inject()(superpositionDao: SuperpositionDao,
                                        logUtil: LogUtil) {

  /**
   * Lists every superposition of the user that Superposition.superpositionUserRead extracts from
   * the message.
   */
  def getSuperpositions(message: JsValue): String = {
    message.validate[String](Superposition.superpositionUserRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      user => Json.toJson(superpositionDao.getAll(user)).toString
    )
  }

  def getSuperposition(message: JsValue): String = {
    message.validate[Int](Superposition.superpositionRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      id => superpositionDao.get(id) match {
        // A found superposition is serialised whole, while None is logged as an error and answered
        // with 404.
        case Some(superposition) => Json.toJson(superposition).toString
        case None =>
          logUtil.error(s"Superposition $id not found")
          Json.obj("error" -> 404).toString
      })
  }

  /**
   * Answers {"id": ...} with whatever insert returns.
   */
  def createSuperposition(message: JsValue): String = {
    message.validate[SuperpositionInput].fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      superposition => Json.obj("id" -> superpositionDao.insert(superposition)).toString
    )
  }

  /**
   * Uses superpositionInputRead, not the SuperpositionInput reads of createSuperposition, so the
   * message is read straight into a Superposition.
   */
  def updateSuperposition(message: JsValue): String = {
    message.validate[Superposition](Superposition.superpositionInputRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      superposition => Json.obj("update" -> superpositionDao.update(superposition)).toString
    )
  }

  /**
   * Reads the id with the same superpositionRead as getSuperposition, so both handlers accept the
   * same message shape.
   */
  def deleteSuperposition(message: JsValue): String = {
    message.validate[Int](Superposition.superpositionRead).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      id => Json.obj("delete" -> superpositionDao.delete(id)).toString
    )
  }
}
