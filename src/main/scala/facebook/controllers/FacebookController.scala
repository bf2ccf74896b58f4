/*
 * Runs a job that publishes a post at the configured feed URL and records the outcome in the job
 * log. Without a "message" parameter, nothing is sent and the job is logged as NOTHING_TO_DO.
 */
package facebook.controllers

import fr.belrabex.daeau.job.model.JobState
import fr.belrabex.rabbitmq.domain.JobInput
import fr.belrabex.rabbitmq.util.{JobLogUtil, LogUtil}
import javax.inject.{Inject, Singleton}
import play.api.Configuration
import play.api.libs.json.Json
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
 * Publishes a post on the social network page whose feed is at the setting facebook.feed.url: the
 * job's parameters give its "message" and an optional "link".
 */
@Singleton
class FacebookController @Inject()(ws: WSClient, configuration: Configuration)(implicit logUtil: LogUtil) {

  private def feedUrl: String =
    // When the setting is absent, the default Graph API feed of "me" is used.
    configuration.getOptional[String]("facebook.feed.url").getOrElse("https://graph.facebook.com/me/feed")

  def execute(message: JobInput): Unit = {
    val jobExecutionId = message.jobExecutionId
    message.parameters.flatMap(p => (p \ "message").asOpt[String]) match {
      case Some(text) =>
        val link = message.parameters.flatMap(p => (p \ "link").asOpt[String])
        // The "link" key is added only when the parameters contain a link.
        val post = Json.obj("message" -> text) ++ link.map(l => Json.obj("link" -> l)).getOrElse(Json.obj())
        // The call blocks for up to one minute. A timeout or a failure of the request ends up in
        // the Failure case.
        Try(Await.result(ws.url(feedUrl).post(post), 1.minute)) match {
          // Only status 200 counts as success, so any other status, even another 2xx, is logged as
          // ERROR with the response body.
          case Success(response) if response.status == 200 =>
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Post published", "")
          case Success(response) =>
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Post refused : ${response.status} ${response.body}", "")
          case Failure(err) =>
            logUtil.printError(err)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Post not published : ${err.getMessage}", "")
        }
      case None => JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to publish", "")
    }
  }
}
