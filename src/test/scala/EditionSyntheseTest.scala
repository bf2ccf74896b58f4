/*
 * Checks the full synthesis edition of the test declaration, as a written PDF and as JSON,
 * comparing the replies with the meter readings, usages and volumes that EditionTestData inserts
 * before each test.
 */
import org.junit.Assert._
import org.junit.{Before, Test}
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ExportRouting._
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The synthesis of a declaration: its usages, meter readings and totals, as a PDF and as JSON. */
class EditionSyntheseTest extends Producer {
  import EditionTestData._

  @Before def data(): Unit = insert()

  private def call(key: String, message: JsValue): JsValue = {
    TestApp.app
    Await.result(sendRPC[JsValue](key, message.toString), 1.minute)
  }

  @Test def syntheseEditionWritesThePdfAndGivesTheEdition(): Unit = {
    val reply = call(EXPORT_DECLARATION_EDITION_FULL_RPC, Json.obj("id" -> idDeclaration))
    assertEquals("EDITION/EXPL-ED_synthese_2024.pdf", (reply \ "targetPath").as[String])
    // Only digits are kept so the number format does not matter; 1500 is the 2500 reading of DC-ED
    // minus its 1000 reading.
    assertEquals("1500", (reply \ "edition" \ "link_uses_real_summary" \ 0 \ "realCountIndex").as[String].filter(_.isDigit))
    val text = pdfText(sys.env("EDITION_DIRECTORY") + "EXPL-ED_synthese_2024.pdf")
    assertTrue(text, text.contains("Exploitant Edition") && text.contains("Forage Edition") && text.contains("12 000"))
    assertFalse(TestApp.openFiles.exists(_.endsWith("EXPL-ED_synthese_2024.pdf")))
    // An id other than the inserted declaration is answered with 500.
    assertEquals(Json.obj("error" -> 500), call(EXPORT_DECLARATION_EDITION_FULL_RPC, Json.obj("id" -> 1)))
  }

  @Test def syntheseEditionJsonGivesTheDeclaredUsages(): Unit = {
    // Sets the reading coefficient of DC-ED to 2.5, so the 1500 between the two readings becomes
    // the 3750 asserted for totalIndexDb.
    ExportJobTestData.sql("update mat_comptages set coefflecture = 2.5 where codeinstallation = 993702")
    val edition = call(EXPORT_DECLARATION_EDITION_FULL_JSON_RPC, Json.obj("id" -> idDeclaration))
    val point = edition \ "link_declarationInstallation" \ 0
    assertEquals("Irrigation edition", (point \ "link_uses" \ 0 \ "usage").as[String])
    // 15000 is the requested volume of the 2024 forecast row, not the 11000 of the 2023 row.
    assertEquals(15000, (point \ "link_requested_uses" \ 0 \ "requestedVolume").as[Double], 0)
    assertEquals(3750, (point \ "link_countingEquipments" \ 0 \ "totalIndexDb").as[Double], 0)
    assertEquals(1, (edition \ "link_uses_requested_summary" \ 0 \ "usageCount").as[Int])
  }
}
