package fr.belrabex.daeau.iaeau

import fr.belrabex.daeau.iaeau.model.BelrabexData
import fr.belrabex.daeau.job.model.JobState
import fr.belrabex.rabbitmq.util.{JobLogUtil, LogUtil}
import javax.inject.{Inject, Singleton}
import play.api.Configuration
import play.api.libs.json.{JsObject, Json}
import play.api.libs.ws.WSClient
import utils.QualityConstants

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
 * Runs a chain of the IA chain service (setting iaeau.chain.url, by default the code's address)
 * on the datasets of input, and returns the datasets of its outputs.
 */
@Singleton
class IAEauCallUtil @Inject()(ws: WSClient, configuration: Configuration)(implicit logUtil: LogUtil) {

  private def chainUrl: String =
    configuration.getOptional[String]("iaeau.chain.url").getOrElse(QualityConstants.IAEAU_CHAIN_URL)

  /**
   * A failed call or an unreadable answer is logged, also in the job's log when there is a job,
   * and gives no dataset.
   */
  def callIAEau(chainCode: String, input: JsObject, user: String, instance: String,
                jobExecutionId: Option[Long]): Seq[BelrabexData] = {
    val content = input ++ Json.obj("sieauUser" -> user, "sieauInstance" -> instance, "chainCode" -> chainCode)
    Try(Await.result(ws.url(chainUrl + chainCode).post(content), 5.minutes).json.as[Seq[BelrabexData]]) match {
      case Success(results) => results
      case Failure(err) =>
        logUtil.printError(err)
        jobExecutionId.foreach(JobLogUtil.log(_, JobState.ERROR, s"IA chain $chainCode failed : ${err.getMessage}", ""))
        Seq()
    }
  }
}
