// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): the injected logger.
package fr.belrabex.rabbitmq.util

import javax.inject.{Inject, Singleton}
import play.api.Logger

@Singleton
class LogUtil @Inject()() {
  private val logger = Logger("application")

  def info(message: String): Unit = logger.info(message)

  def error(message: String): Unit = logger.error(message)

  def debug(message: String): Unit = logger.debug(message)

  def printError(error: Throwable): Unit = logger.error(String.valueOf(error.getMessage), error)
}
