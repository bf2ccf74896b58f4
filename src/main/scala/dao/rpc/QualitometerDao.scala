/*
 * Fetches a Qualitometer through blocking RPC calls, keyed either by code or by numeric id plus
 * user.
 */
package dao.rpc

import javax.inject.Inject
import javax.inject.Singleton
import domain.Qualitometer
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.QualityRouting
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class QualitometerDao @Inject() () extends Producer {

  def get(code: String): Qualitometer = {
    Await.result(sendRPC[Qualitometer](QualityRouting.QUALITOMETER_READ, Json.obj("code" -> code).toString()), 2 minutes)
  }

  def get(id: Int, user: String): Qualitometer = {
    // Sends the id as a JSON number beside the user, e.g. {"id":5,"user":"u"}; a failed or late
    // reply raises an exception.
    Await.result(sendRPC[Qualitometer](QualityRouting.QUALITOMETER_ID_READ, Json.obj("id" -> id,
      "user" -> user).toString()), 2 minutes)
  }
}
