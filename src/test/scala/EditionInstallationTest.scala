/*
 * Checks the installation visit-sheet route: given a campaign, an installation and a user, it
 * writes PT-ED_visite_5.pdf under UPLOAD_DIRECTORY and answers that name together with the edition
 * JSON, whose city comes from the communes row of the test data.
 */
import org.junit.Assert._
import org.junit.{Before, Test}
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ExportRouting._
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The visit sheet of an installation for a campaign. */
class EditionInstallationTest extends Producer {
  import EditionTestData._

  @Before def data(): Unit = insert()

  private def call(message: JsValue): JsValue = {
    TestApp.app
    Await.result(sendRPC[JsValue](EXPORT_INSTALLATION_EDITION_RPC, message.toString), 1.minute)
  }

  @Test def installationEditionWritesTheVisitSheet(): Unit = {
    val reply = call(Json.obj("campaignCode" -> 5, "idInstallation" -> idInstallation, "user" -> "visitor"))
    assertEquals("PT-ED_visite_5.pdf", (reply \ "targetPath").as[String])
    assertEquals("Ville-Edition", (reply \ "edition" \ "cityInstallation").as[String])
    val text = pdfText(sys.env("UPLOAD_DIRECTORY") + "PT-ED_visite_5.pdf")
    assertTrue(text, text.contains("Forage Edition") && text.contains("visitor"))
    assertFalse(TestApp.openFiles.exists(_.endsWith("PT-ED_visite_5.pdf")))
    // Without campaignCode and user the reply is 400, while a complete message naming another
    // installation id gives 500.
    assertEquals(Json.obj("error" -> 400), call(Json.obj("idInstallation" -> idInstallation)))
    assertEquals(Json.obj("error" -> 500), call(Json.obj("campaignCode" -> 5, "idInstallation" -> 1, "user" -> "visitor")))
  }
}
