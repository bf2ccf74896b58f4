import controllers.ExportController
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

import scala.util.Try

/** The notification of the volumes of an exploitation for a year. */
class EditionNotificationTest {
  import EditionTestData._

  @Before def data(): Unit = insert()

  private def call(message: JsValue): JsValue =
    Json.parse(TestApp.instance[ExportController].getNotificationEdition(message, Map(), "", "user"))

  @Test def notificationWritesThePdfOfTheNotifiedVolumes(): Unit = {
    val reply = call(Json.obj("idExploitation" -> idExploitation, "year" -> 2024))
    assertEquals("EDITION/EXPL-ED_notification_2024.pdf", (reply \ "targetPath").as[String])
    val equipment = reply \ "json" \ "survey" \ "link_equipments" \ 0 \ "equipment"
    assertEquals("PT-ED", (equipment \ "idPoint").as[String])
    assertEquals(15000, (equipment \ "volume").as[Double], 0)
    assertEquals("Voici vos volumes.", (reply \ "json" \ "letter" \ "content").as[String])
    val text = pdfText(sys.env("EDITION_DIRECTORY") + "EXPL-ED_notification_2024.pdf")
    assertTrue(text, text.contains("[EXPL-ED] Exploitant Edition") && text.contains("15 000"))
    assertTrue(Try(call(Json.obj("idExploitation" -> idExploitation, "year" -> 1990))).isFailure)
  }
}
