/*
 * Consumes export job messages bound by getRoutingKey and dispatches each by routing key, so only
 * Facebook export jobs reach the injected FacebookController.
 */
package controllers

import javax.inject.{Inject, Singleton}

import facebook.controllers.FacebookController
import fr.belrabex.rabbitmq.api.Model
import fr.belrabex.rabbitmq.api.constant.ExportRouting
import fr.belrabex.rabbitmq.domain.JobInput

@Singleton
class ExportJobController @Inject() ()
                                    (implicit facebookController: FacebookController) extends Model {
  override def getRoutingKey(): String = ExportRouting.EXPORT_JOB_TOPIC

  override def execute(routingKey: String, message: JobInput): Unit = {
    // The qualified constant in the first case is compared by equality, not bound as a new
    // variable.
    routingKey match {
      case ExportRouting.EXPORT_JOB_FACEBOOK => facebookController.execute(message)
      // Any other key is only logged at info level and the message is dropped without an
      // exception.
      case other: String => logUtil.info("Bad routing key => " + other)
    }
  }
}
