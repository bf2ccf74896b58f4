import ping.PingController
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class PingControllerTest {
  @Test def answersAPing(): Unit =
    assertEquals("""{"ping":"pong"}""", TestApp.instance[PingController].ping(Json.obj()))
}
