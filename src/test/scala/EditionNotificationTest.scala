/*
 * Checks the yearly volume notification of the test exploitation and the zipping of notifications
 * for several declarations, each test starting from the rows of EditionTestData.insert. Replies
 * carry the data given to the layout under json and the written file under targetPath.
 */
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
    // Adds a second meter DC-OLD on the same pump whose situation carries an end date before 2024;
    // the next assertion expects only DC-ED among the 2024 repartitions, so the ended situation
    // must not count.
    ExportJobTestData.sql("insert into mat_divers (id, code, noserie) values (993703, 'DC-OLD', 'SN-OLD')",
      "insert into mat_divers_situations (id, codesite, typesite, libellesite, datesituation, datefinsituation) values " +
        "(993703, 993701, 8, 'EP-ED', '2020-01-01', '2022-12-31')")
    val reply = call(Json.obj("idExploitation" -> idExploitation, "year" -> 2024))
    assertEquals(Seq("DC-ED"), (reply \ "json" \ "survey" \ "link_repartitions").as[Seq[JsValue]].map(r => (r \ "idCounter").as[String]))
    assertEquals("EDITION/EXPL-ED_notification_2024.pdf", (reply \ "targetPath").as[String])
    val equipment = reply \ "json" \ "survey" \ "link_equipments" \ 0 \ "equipment"
    assertEquals("PT-ED", (equipment \ "idPoint").as[String])
    // 15000 is the volumeautorise of the 2024 row in agri_prel_volumes; the letter content below
    // is the commentaire of the cms row linked to the survey.
    assertEquals(15000, (equipment \ "volume").as[Double], 0)
    assertEquals("Voici vos volumes.", (reply \ "json" \ "letter" \ "content").as[String])
    val text = pdfText(sys.env("EDITION_DIRECTORY") + "EXPL-ED_notification_2024.pdf")
    assertTrue(text, text.contains("[EXPL-ED] Exploitant Edition") && text.contains("15 000"))
    assertFalse(TestApp.openFiles.exists(_.endsWith("EXPL-ED_notification_2024.pdf")))
    // 1990, a year with no inserted survey, is answered with 500.
    assertEquals(Json.obj("error" -> 500), call(Json.obj("idExploitation" -> idExploitation, "year" -> 1990)))
  }

  @Test def notificationsOfDeclarationsAreZipped(): Unit = {
    val reply = Await.result(sendRPC[JsValue](EXPORT_MULTIPLE_EDITIONS,
      Json.obj("idsDeclarations" -> Seq(idDeclaration), "exportType" -> "notification").toString), 1.minute)
    assertTrue(new java.io.File(sys.env("EXPORT_DIRECTORY") + "tmp/" + (reply \ "name").as[String]).exists())
    // No PDF of the export_editions_multiple work may stay open once the zip exists.
    assertFalse(TestApp.openFiles.exists(f => f.contains("export_editions_multiple") && f.contains(".pdf")))
  }
}
