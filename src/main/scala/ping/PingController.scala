package ping

import fr.belrabex.rabbitmq.api.{RPC, RoutingStore}
import javax.inject.Singleton
import play.api.libs.json.{JsValue, Json}

/**
 * Answers a ping, so that a caller can check that the export service is up.
 */
@Singleton
class PingController extends RPC {

  def ping(message: JsValue): String = Json.obj("ping" -> "pong").toString()

  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    (PingController.EXPORT_PING, RoutingStore.RPC_EXCHANGE, Seq((this.ping, PingController.EXPORT_PING, None)))
}

object PingController {
  final val EXPORT_PING = "EXPORT_PING"
}
