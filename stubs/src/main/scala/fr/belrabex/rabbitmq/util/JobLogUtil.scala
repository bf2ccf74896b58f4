// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): the job report log.
package fr.belrabex.rabbitmq.util

import play.api.Logger

object JobLogUtil {
  private val logger = Logger("job")

  def log(jobExecutionId: Long, state: String, message: String, code: String): Unit =
    logger.info(s"job $jobExecutionId [$state] $message" + (if (code.isEmpty) "" else s" ($code)"))
}
