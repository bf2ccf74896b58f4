// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): the JSON error replies.
package fr.belrabex.rabbitmq.util

import play.api.libs.json.Json

object ErrorUtil {
  /** Logs `message` at `level` (INFO, DEBUG, else ERROR) and gives {"error":code,"message":message}. */
  def getJsonError(logUtil: LogUtil, message: String, code: Int = 400, level: String = "ERROR"): String = {
    level match {
      case "INFO" => logUtil.info(message)
      case "DEBUG" => logUtil.debug(message)
      case _ => logUtil.error(message)
    }
    jsonError(message, code)
  }

  def jsonError(message: String, code: Int): String = Json.obj("error" -> code, "message" -> message).toString
}
