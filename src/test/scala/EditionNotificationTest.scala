import org.junit.Assert._
import org.junit.{Before, Test}
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ExportRouting._
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The notification of the volumes of an exploitation for a year. */
class EditionNotificationTest extends Producer {
  import EditionTestData._

  @Before def data(): Unit = insert()

  private def call(message: JsValue): JsValue = {
    TestApp.app
    Await.result(sendRPC[JsValue](EXPORT_AGRI_SURVEY_NOTIFICATION_VOLUMES, message.toString), 1.minute)
  }

  @Test def notificationWritesThePdfOfTheNotifiedVolumes(): Unit = {
    val reply = call(Json.obj("idExploitation" -> idExploitation, "year" -> 2024))
    assertEquals("EDITION/EXPL-ED_notification_2024.pdf", (reply \ "targetPath").as[String])
    val equipment = reply \ "json" \ "survey" \ "link_equipments" \ 0 \ "equipment"
    assertEquals("PT-ED", (equipment \ "idPoint").as[String])
    assertEquals(15000, (equipment \ "volume").as[Double], 0)
    assertEquals("Voici vos volumes.", (reply \ "json" \ "letter" \ "content").as[String])
    val text = pdfText(sys.env("EDITION_DIRECTORY") + "EXPL-ED_notification_2024.pdf")
    assertTrue(text, text.contains("[EXPL-ED] Exploitant Edition") && text.contains("15 000"))
    assertEquals(Json.obj("error" -> 500), call(Json.obj("idExploitation" -> idExploitation, "year" -> 1990)))
  }
}
