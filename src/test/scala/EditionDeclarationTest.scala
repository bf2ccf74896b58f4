/*
 * Checks the empty-declaration edition through four routes against the rows EditionTestData
 * inserts before each test: the PDF written under EDITION_DIRECTORY, the JSON edition, a zip
 * holding one PDF per declaration, and the export job that builds the same kind of zip. Every
 * request goes through call, which sends the message as text and blocks up to one minute for the
 * JSON reply, so a stalled consumer fails the test with a timeout rather than hanging it.
 */
import java.io.File
import java.util.zip.ZipFile

import org.junit.Assert._
import org.junit.{Before, Test}
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ExportRouting._
import play.api.libs.json.{JsValue, Json}

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The empty declaration: as a PDF, as JSON, and zipped for several declarations. */
class EditionDeclarationTest extends Producer {
  import EditionTestData._

  @Before def data(): Unit = insert()

  private def call(key: String, message: JsValue): JsValue = {
    // TestApp.app is evaluated only for its effect, before any message is sent.
    TestApp.app
    Await.result(sendRPC[JsValue](key, message.toString), 1.minute)
  }

  @Test def declarationEditionWritesThePdfOfTheDeclaration(): Unit = {
    val reply = call(EXPORT_DECLARATION_EDITION_RPC, Json.obj("id" -> idDeclaration))
    assertEquals(Json.obj("targetPath" -> "EDITION/EXPL-ED_2024.pdf"), reply)
    val text = pdfText(sys.env("EDITION_DIRECTORY") + "EXPL-ED_2024.pdf")
    // Passing text as the assertion message prints the whole extracted PDF when a word is missing;
    // 12 000 matches the 12000 authorised in the 2023 volume row, and pdfText has already turned
    // no-break spaces into plain ones.
    assertTrue(text, text.contains("Exploitant Edition") && text.contains("Forage Edition") && text.contains("12 000"))
    // The PDF must no longer be among the open files once the reply has arrived.
    assertFalse(TestApp.openFiles.exists(_.endsWith("EXPL-ED_2024.pdf")))
    assertEquals(Json.obj("error" -> 500), call(EXPORT_DECLARATION_EDITION_RPC, Json.obj("id" -> 1)))
  }

  @Test def declarationEditionJsonGivesTheEdition(): Unit = {
    val edition = call(EXPORT_DECLARATION_EDITION_JSON_RPC, Json.obj("id" -> idDeclaration))
    assertEquals("EXPL-ED", (edition \ "internalIdContributor").as[String])
    assertEquals("Representant Edition", (edition \ "link_legalUsers" \ 0 \ "nameLegalUser").as[String])
    assertEquals("DC-ED", (edition \ "link_declarationInstallation" \ 0 \ "link_countingEquipments" \ 0 \ "numberCountingEquipment").as[String])
    assertEquals(12000, (edition \ "declarationTableau" \ "link_pumpsInst" \ 0 \ "totalVolumeAllowed").as[Double], 0)
    assertEquals(Json.obj("error" -> 400), call(EXPORT_DECLARATION_EDITION_JSON_RPC, Json.obj()))
  }

  @Test def multipleEditionsZipOnePdfPerDeclaration(): Unit = {
    // A zip belonging to another export is placed in tmp first; the last assertion requires the
    // multiple-edition export to leave it in place.
    val otherZip = new File(sys.env("EXPORT_DIRECTORY") + "tmp/other_user_export.zip")
    otherZip.createNewFile()
    val reply = call(EXPORT_MULTIPLE_EDITIONS,
      Json.obj("idsDeclarations" -> Seq(idDeclaration), "exportType" -> "empty"))
    val name = (reply \ "name").as[String]
    val zip = new ZipFile(new File(sys.env("EXPORT_DIRECTORY") + "tmp/" + name))
    // Entries sit in a folder named after the zip without its .zip suffix, and only PDF entries
    // are compared.
    assertEquals(Seq(name.stripSuffix(".zip") + "/EXPL-ED_2024.pdf"),
      zip.entries().asScala.map(_.getName).filter(_.endsWith(".pdf")).toSeq)
    assertTrue(otherZip.exists())
  }

  @Test def editionExportJobZipsTheDeclarationsOrEndsInError(): Unit = {
    val (state, file) = ExportJobTestData.runExport(993901, "exportEmpty", Json.obj("idsDeclarations" -> Seq(idDeclaration)))
    assertEquals(Some("SUCCESS"), state)
    val zip = new ZipFile(new File(sys.env("EXPORT_DIRECTORY") + "tmp/" + file.get))
    assertTrue(zip.entries().asScala.exists(_.getName.endsWith("/EXPL-ED_2024.pdf")))
    // Without idsDeclarations the job ends in ERROR and names no file.
    assertEquals((Some("ERROR"), None), ExportJobTestData.runExport(993902, "exportEmpty", Json.obj()))
  }
}
