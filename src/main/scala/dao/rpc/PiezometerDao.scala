/*
 * Looks up a Piezometer by RPC, either by code or by id and user, and blocks until the reply
 * arrives.
 */
package dao.rpc

import javax.inject.Singleton
import javax.inject.Inject
import domain.Piezometer
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.StationRouting
import play.api.libs.json.Json

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

@Singleton
class PiezometerDao @Inject() () extends Producer {

  def get(code: String): Piezometer = {
    // The payload is {"code": code}; Await.result waits at most two minutes, then throws a
    // TimeoutException rather than returning.
    Await.result(sendRPC[Piezometer](StationRouting.STATION_PIEZOMETER_READ, Json.obj("code" -> code).toString()), 2 minutes)
  }

  def get(id: Int, user: String): Piezometer = {
    Await.result(sendRPC[Piezometer](StationRouting.STATION_PIEZOMETER_ID_READ, Json.obj("id" -> id,
      "user" -> user).toString()), 2 minutes)
  }
}
