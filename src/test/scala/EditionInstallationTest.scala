import controllers.ExportController
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

import scala.util.Try

/** The visit sheet of an installation for a campaign. */
class EditionInstallationTest {
  import EditionTestData._

  @Before def data(): Unit = insert()

  private def call(message: JsValue): JsValue =
    Json.parse(TestApp.instance[ExportController].getInstallationEdition(message, Map(), "", "user"))

  @Test def installationEditionWritesTheVisitSheet(): Unit = {
    val reply = call(Json.obj("campaignCode" -> 5, "idInstallation" -> idInstallation, "user" -> "visitor"))
    assertEquals("PT-ED_visite_5.pdf", (reply \ "targetPath").as[String])
    assertEquals("Ville-Edition", (reply \ "edition" \ "cityInstallation").as[String])
    val text = pdfText(sys.env("UPLOAD_DIRECTORY") + "PT-ED_visite_5.pdf")
    assertTrue(text, text.contains("Forage Edition") && text.contains("visitor"))
    assertEquals(Json.obj("error" -> 400), call(Json.obj("idInstallation" -> idInstallation)))
    assertTrue(Try(call(Json.obj("campaignCode" -> 5, "idInstallation" -> 1, "user" -> "visitor"))).isFailure)
  }
}
