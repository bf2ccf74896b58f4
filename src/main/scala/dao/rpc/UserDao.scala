/*
 * Requests, by blocking RPC, a list of strings for a login and station type.
 */
package dao.rpc

import javax.inject.Inject
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.UserRouting
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class UserDao @Inject() () extends Producer {

  def getAvailableStation(login : String, stationType : String): Seq[String] = {
    // Both arguments form one JSON object; the thread blocks up to two minutes for the decoded
    // Seq.
    Await.result(sendRPC[Seq[String]](UserRouting.USER_SITE_AVAILABLE, Json.obj(
      "login" -> login,
      "stationType" -> stationType
    ).toString()), 2 minutes)
  }
}
