package dao.rpc

import javax.inject.Inject

import domain.SimpleResult
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.UserRouting
import play.api.libs.json.Json
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class UserDaoRPC @Inject() () extends Producer {

  /**
    * Check if a user can access to the site
    * @param login The user's login
    * @return the result of the check
    */
  def checkAllowSites(login: String): SimpleResult = {
    // This blocks for up to two minutes and throws a TimeoutException on expiry. The request body
    // is, for example, {"login":"u1"}.
    Await.result(sendRPC[SimpleResult](UserRouting.USER_CHECK_ALLOW_SITES, Json.obj("login" -> login).toString()), 2.minutes)
  }
}
