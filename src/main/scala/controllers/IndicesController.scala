/*
 * Searches, reads and changes the indices of operations. The read handlers answer the DAO's result
 * as JSON. The three changes share withIndices, which reads a list of indices, runs the DAO call
 * and answers its count under update, insert or delete. A message that fails its reads is logged
 * at info and answers 400.
 */
package controllers

import javax.inject.Inject

import dao.itf.IndicesDao
import domain.input.SearchIndicesInput
import fr.belrabex.rabbitmq.util.LogUtil
import model.Indice
import play.api.libs.json.{JsError, JsValue, Json}

/**
 * The indices of the operations. Every handler returns a JSON string, with failures encoded as {"error": code}.
 */
class IndicesController @Inject()(indicesDao: IndicesDao,
                                  logUtil: LogUtil) {

  def qualityIndicesResearch(message: JsValue): String = {
    message.validate[SearchIndicesInput].fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      input => Json.toJson(indicesDao.search(input)).toString
    )
  }

  def getIndices(message: JsValue): String = {
    // idReads yields the pair (qualitometer, operation), which is passed to the DAO in that order.
    message.validate[(Double, Double)](Indice.idReads).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      ids => {
        val (qualitometer, operation) = ids
        Json.toJson(indicesDao.get(qualitometer, operation)).toString
      })
  }

  /**
   * Answers {"update": n}, where n is the value that indicesDao.update returns.
   */
  def updateIndices(message: JsValue): String = withIndices(message, "update", indicesDao.update)

  def createIndices(message: JsValue): String = withIndices(message, "insert", indicesDao.insert)

  def deleteIndices(message: JsValue): String = withIndices(message, "delete", indicesDao.delete)

  /**
   * Reads the indices of the message, runs the change on them and answers {key: number of rows}.
   */
  private def withIndices(message: JsValue, key: String, change: Seq[Indice] => Int): String = {
    message.validate[Seq[Indice]](Indice.indicesReads).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      indices => Json.obj(key -> change(indices)).toString
    )
  }
}
