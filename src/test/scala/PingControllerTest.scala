/*
 * Starts the app, sends an empty JSON object on the ping routing key and expects the reply text to
 * be exactly {"ping":"pong"}.
 */
import fr.belrabex.rabbitmq.api.Producer
import ping.PingController
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class PingControllerTest extends Producer {
  private def send(key: String, message: JsValue): String = {
    TestApp.app
    Await.result(sendRPC[JsValue](key, message.toString), 1.minute).toString
  }

  @Test def answersAPing(): Unit =
    assertEquals("""{"ping":"pong"}""", send(PingController.EXPORT_PING, Json.obj()))
}
