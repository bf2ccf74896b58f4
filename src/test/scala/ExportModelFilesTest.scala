import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files
import java.util.Base64

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import controllers.ExportModelController
import controllers.fileExport.{AEPExportController, JasperStationExportController, ModelFileExportController}
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

/** The station model files: Word/Excel bookmarks, AEP, Jasper station sheet and model PDF. */
class ExportModelFilesTest {
  import ExportModels._
  installed

  private def call(handler: (JsValue, Map[String, Any], String, String) => String, message: JsValue): JsValue =
    Json.parse(handler(message, Map(), "", "user"))

  private def content(reply: JsValue): Array[Byte] = Base64.getDecoder.decode((reply \ "file" \ "content").as[String])

  private def word(bytes: Array[Byte]): String = new XWPFWordExtractor(new XWPFDocument(new ByteArrayInputStream(bytes))).getText

  private def pdf(path: String): String = {
    val reader = new PdfReader(path)
    new PdfTextExtractor(reader).getTextFromPage(1)
  }

  private def input(id: Int, stationType: String, model: String) =
    Json.obj("stationId" -> id, "stationType" -> stationType, "filenameModelExport" -> model, "resultFileName" -> "result")

  @Test def exportModelFileFillsTheBookmarksOfTheStation(): Unit = {
    val controller = TestApp.instance[ModelFileExportController]
    val piezo = word(content(call(controller.export, input(piezometerId, "piezometry", "fiche_station.docx"))))
    assertTrue(piezo, piezo.contains("Code station : BSS-P-1") && piezo.contains("Commune : Bourg-Test"))
    val sheet = WorkbookFactory.create(new ByteArrayInputStream(content(call(controller.export,
      input(qualitometerId, "quality", "fiche_station.xlsx"))))).getSheetAt(0)
    assertEquals("BSS-Q-2", sheet.getRow(0).getCell(1).getStringCellValue)
    assertEquals("Qualito test", sheet.getRow(1).getCell(1).getStringCellValue)
    assertEquals("", (call(controller.export, input(piezometerId, "piezometry", "none.docx")) \ "file" \ "content").as[String])
    assertEquals(Json.obj("error" -> 404), call(controller.export, input(piezometerId, "piezometry", "fiche_station.pdf")))
  }

  @Test def exportAepFileFillsTheBookmarksOfTheInstallation(): Unit = {
    val text = word(content(call(TestApp.instance[AEPExportController].export, input(aepId, "installation", "fiche_station.docx"))))
    assertTrue(text, text.contains("Code station : AEP-3") && text.contains("Nom : Captage test"))
    assertEquals(Json.obj("error" -> 404), call(TestApp.instance[AEPExportController].export, input(-1, "installation", "fiche_station.docx")))
  }

  @Test def exportStationModelJasperWritesTheStationSheet(): Unit = {
    val controller = TestApp.instance[JasperStationExportController]
    def jasper(id: Int, stationType: String, model: String) = call(controller.exportStationJasper,
      Json.obj("stationId" -> id, "stationType" -> stationType, "modelFileName" -> model, "user" -> "user"))
    val piezo = jasper(piezometerId, "piezometry", "fiche_station")
    assertEquals("BSS-P-1", (piezo \ "json" \ "CODE_STATION").as[String])
    assertTrue(pdf((piezo \ "targetPath").as[String]).contains("Piezo test"))
    val qualito = jasper(qualitometerId, "quality", "fiche_station")
    assertTrue(pdf((qualito \ "targetPath").as[String]).contains("BSS-Q-2"))
    assertTrue(scala.util.Try(jasper(piezometerId, "piezometry", "none")).isFailure)
  }

  @Test def exportModelPdfFillsTheGivenJasper(): Unit = {
    val out = sys.env("EXPORT_DIRECTORY") + "tmp/modele_pdf.pdf"
    val reply = call(TestApp.instance[ExportModelController].generateModelPdf, Json.obj("outFile" -> out,
      "fileNameJasper" -> (models + "modele_pdf.jasper"),
      "pdfJsonString" -> Json.arr(Json.obj("CODE_STATION" -> "BSS-P-1", "NOM_STATION" -> "Piezo test")).toString))
    assertEquals(Json.obj("targetPath" -> out), reply)
    assertTrue(pdf(out).contains("BSS-P-1") && pdf(out).contains("Piezo test"))
  }
}
