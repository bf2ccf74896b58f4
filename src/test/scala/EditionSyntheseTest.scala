import controllers.{EditionController, ExportController}
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

import scala.util.Try

/** The synthesis of a declaration: its usages, meter readings and totals, as a PDF and as JSON. */
class EditionSyntheseTest {
  import EditionTestData._

  @Before def data(): Unit = insert()

  private def call(handler: (JsValue, Map[String, Any], String, String) => String, message: JsValue): JsValue =
    Json.parse(handler(message, Map(), "", "user"))

  @Test def syntheseEditionWritesThePdfAndGivesTheEdition(): Unit = {
    val reply = call(TestApp.instance[ExportController].getSyntheseEdition, Json.obj("id" -> idDeclaration))
    assertEquals("EDITION/EXPL-ED_synthese_2024.pdf", (reply \ "targetPath").as[String])
    assertEquals("1500", (reply \ "edition" \ "link_uses_real_summary" \ 0 \ "realCountIndex").as[String].filter(_.isDigit))
    val text = pdfText(sys.env("EDITION_DIRECTORY") + "EXPL-ED_synthese_2024.pdf")
    assertTrue(text, text.contains("Exploitant Edition") && text.contains("Forage Edition") && text.contains("12 000"))
    assertTrue(Try(call(TestApp.instance[ExportController].getSyntheseEdition, Json.obj("id" -> 1))).isFailure)
  }

  @Test def syntheseEditionJsonGivesTheDeclaredUsages(): Unit = {
    val edition = call(TestApp.instance[EditionController].getFullDeclarationEditionJson, Json.obj("id" -> idDeclaration))
    val point = edition \ "link_declarationInstallation" \ 0
    assertEquals("Irrigation edition", (point \ "link_uses" \ 0 \ "usage").as[String])
    assertEquals(15000, (point \ "link_requested_uses" \ 0 \ "requestedVolume").as[Double], 0)
    assertEquals(1500, (point \ "link_countingEquipments" \ 0 \ "totalIndexDb").as[Double], 0)
    assertEquals(1, (edition \ "link_uses_requested_summary" \ 0 \ "usageCount").as[Int])
  }
}
