import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files
import java.util.Base64

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ExportRouting._
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The station model files: Word/Excel bookmarks, AEP, Jasper station sheet and model PDF. */
class ExportModelFilesTest extends Producer {
  import ExportModels._
  installed

  private def call(key: String, message: JsValue): JsValue = {
    TestApp.app
    Await.result(sendRPC[JsValue](key, message.toString), 1.minute)
  }

  private def content(reply: JsValue): Array[Byte] = Base64.getDecoder.decode((reply \ "file" \ "content").as[String])

  private def word(bytes: Array[Byte]): String = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(bytes))).getText

  private def pdf(path: String): String = {
    val reader = new PdfReader(path)
    new PdfTextExtractor(reader).getTextFromPage(1)
  }

  private def input(id: Int, stationType: String, model: String) =
    Json.obj("stationId" -> id, "stationType" -> stationType, "filenameModelExport" -> model, "resultFileName" -> "result")

  @Test def exportModelFileFillsTheBookmarksOfTheStation(): Unit = {
    val piezo = word(content(call(EXPORT_MODEL_FILE, input(piezometerId, "piezometry", "fiche_station.docx"))))
    assertTrue(piezo, piezo.contains("Code station : BSS-P-1") && piezo.contains("Commune : Bourg-Test"))
    val sheet = WorkbookFactory.create(new ByteArrayInputStream(content(call(EXPORT_MODEL_FILE,
      input(qualitometerId, "quality", "fiche_station.xlsx"))))).getSheetAt(0)
    assertEquals("BSS-Q-2", sheet.getRow(0).getCell(1).getStringCellValue)
    assertEquals("Qualito test", sheet.getRow(1).getCell(1).getStringCellValue)
    assertEquals("", (call(EXPORT_MODEL_FILE, input(piezometerId, "piezometry", "none.docx")) \ "file" \ "content").as[String])
    assertEquals(Json.obj("error" -> 404), call(EXPORT_MODEL_FILE, input(piezometerId, "piezometry", "fiche_station.pdf")))
  }

  @Test def exportAepFileFillsTheBookmarksOfTheInstallation(): Unit = {
    val text = word(content(call(EXPORT_AEP_FILE, input(aepId, "installation", "fiche_station.docx"))))
    assertTrue(text, text.contains("Code station : AEP-3") && text.contains("Nom : Captage test"))
    assertEquals(Json.obj("error" -> 404), call(EXPORT_AEP_FILE, input(-1, "installation", "fiche_station.docx")))
  }

  @Test def exportStationModelJasperWritesTheStationSheet(): Unit = {
    def jasper(id: Int, stationType: String, model: String) = call(EXPORT_STATION_MODEL_JASPER,
      Json.obj("stationId" -> id, "stationType" -> stationType, "modelFileName" -> model, "user" -> "user"))
    val piezo = jasper(piezometerId, "piezometry", "fiche_station")
    assertEquals("BSS-P-1", (piezo \ "json" \ "CODE_STATION").as[String])
    assertTrue(pdf((piezo \ "targetPath").as[String]).contains("Piezo test"))
    val qualito = jasper(qualitometerId, "quality", "fiche_station")
    assertTrue(pdf((qualito \ "targetPath").as[String]).contains("BSS-Q-2"))
    assertEquals(Json.obj("error" -> 500), jasper(piezometerId, "piezometry", "none"))
  }

  @Test def exportModelPdfFillsTheGivenJasper(): Unit = {
    val out = sys.env("EXPORT_DIRECTORY") + "tmp/modele_pdf.pdf"
    val reply = call(EXPORT_MODEL_PDF, Json.obj("outFile" -> out,
      "fileNameJasper" -> (models + "modele_pdf.jasper"),
      "pdfJsonString" -> Json.arr(Json.obj("CODE_STATION" -> "BSS-P-1", "NOM_STATION" -> "Piezo test")).toString))
    assertEquals(Json.obj("targetPath" -> out), reply)
    assertTrue(pdf(out).contains("BSS-P-1") && pdf(out).contains("Piezo test"))
  }
}
