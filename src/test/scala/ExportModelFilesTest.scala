/*
 * Tests the station model-file RPC routes against the fixtures of ExportModels. The routes cover
 * Word and Excel bookmark filling for piezometers, qualitometers and AEP installations, NGF
 * chronicle placeholders, the Jasper station sheet, and a PDF filled from given JSON. Each call
 * awaits the RPC reply as JSON. File bodies come back base64 in file.content, while the Jasper
 * routes answer with a targetPath that is read back with the PDF text extractor.
 */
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
import play.api.db.Database
import play.api.libs.json.{JsString, JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** The station model files: Word/Excel bookmarks, AEP, Jasper station sheet and model PDF. */
class ExportModelFilesTest extends Producer {
  import ExportModels._
  // Forces the lazy fixture setup. It runs once per JVM, whichever test class touches it first.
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

  /**
   * These are the common route parameters; the result file name is always result.
   */
  private def input(id: Int, stationType: String, model: String) =
    Json.obj("stationId" -> id, "stationType" -> stationType, "filenameModelExport" -> model, "resultFileName" -> "result")

  @Test def exportModelFileFillsTheBookmarksOfTheStation(): Unit = {
    val piezo = word(content(call(EXPORT_MODEL_FILE, input(piezometerId, "piezometry", "fiche_station.docx"))))
    assertTrue(piezo, piezo.contains("Code station : BSS-P-1") && piezo.contains("Commune : Bourg-Test"))
    val sheet = WorkbookFactory.create(new ByteArrayInputStream(content(call(EXPORT_MODEL_FILE,
      input(qualitometerId, "quality", "fiche_station.xlsx"))))).getSheetAt(0)
    assertEquals("BSS-Q-2", sheet.getRow(0).getCell(1).getStringCellValue)
    assertEquals("Qualito test", sheet.getRow(1).getCell(1).getStringCellValue)
    // A missing model gives an empty content rather than an error. A pdf model gives 404, and an
    // unreadable xlsx gives 500.
    assertEquals("", (call(EXPORT_MODEL_FILE, input(piezometerId, "piezometry", "none.docx")) \ "file" \ "content").as[String])
    assertEquals(Json.obj("error" -> 404), call(EXPORT_MODEL_FILE, input(piezometerId, "piezometry", "fiche_station.pdf")))
    write(models + "PIEZOMETRIE/broken.xlsx", "not a workbook".getBytes)
    assertEquals(Json.obj("error" -> 500), call(EXPORT_MODEL_FILE, input(piezometerId, "piezometry", "broken.xlsx")))
  }

  @Test def exportModelFileWritesTheNgfChroniclesOfThePiezometer(): Unit = {
    TestApp.instance[Database].withConnection { c =>
      Seq(s"delete from chroniques_brutes where codepiezometre = $piezometerId",
        "insert into chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure, valeurngf) " +
          s"values ($piezometerId, -1, '2023-05-01 12:00', 4.5, 105.5)").foreach(c.createStatement().execute)
    }
    // The tags sit in columns 0 and 4. The assertion below expects the values in columns 1 and 5,
    // to the right of each tag.
    write(models + "PIEZOMETRIE/fiche_ngf.xlsx", excel(Seq("ngf" -> Seq(Seq("#CHRONIQUES_NGF_DATE_TEXTE", "", "", "", "#CHRONIQUE_ANNEE_NGF_DATE_TEXTE")))))
    val row = WorkbookFactory.create(new ByteArrayInputStream(content(call(EXPORT_MODEL_FILE,
      input(piezometerId, "piezometry", "fiche_ngf.xlsx"))))).getSheetAt(0).getRow(0)
    // Both cells get the NGF value 105.5 of the typeid -1 row, not its raw value 4.5.
    assertEquals(Seq(105.5, 105.5), Seq(1, 5).map(row.getCell(_).getNumericCellValue))
    // The intermediate result.tmp.xlsx must not be left in EXPORT_DIRECTORY.
    assertFalse(new File(sys.env("EXPORT_DIRECTORY"), "result.tmp.xlsx").exists())
  }

  @Test def exportModelFileOfAQualitometerTakesWhatThePiezometerOfItsCodeKnows(): Unit = {
    TestApp.instance[Database].withConnection { c =>
      Seq("delete from qualitometres where codequalitometre = 990809", "delete from piezometres where codepiezometre = 990810",
        "insert into qualitometres (codequalitometre, codebss, nom) values (990809, 'BSS-QP-9', 'Qualito piezo')",
        "insert into piezometres (codepiezometre, codebss, nom, codecommune) values (990810, 'BSS-QP-9', 'Piezo qualito', '99801')"
      ).foreach(c.createStatement().execute)
    }
    // Qualitometer 990809 has no commune. The name and commune expected here come from piezometer
    // 990810, which shares its BSS code.
    val text = word(content(call(EXPORT_MODEL_FILE, input(990809, "quality", "fiche_station.docx"))))
    assertTrue(text, text.contains("Nom : Qualito piezo") && text.contains("Commune : Bourg-Test"))
  }

  @Test def exportAepFileFillsTheBookmarksOfTheInstallation(): Unit = {
    val text = word(content(call(EXPORT_AEP_FILE, input(aepId, "installation", "fiche_station.docx"))))
    assertTrue(text, text.contains("Code station : AEP-3") && text.contains("Nom : Captage test"))
    // An unknown installation id gives 404.
    assertEquals(Json.obj("error" -> 404), call(EXPORT_AEP_FILE, input(-1, "installation", "fiche_station.docx")))
  }

  @Test def exportStationModelJasperWritesTheStationSheet(): Unit = {
    def jasper(id: Int, stationType: String, model: String) = call(EXPORT_STATION_MODEL_JASPER,
      Json.obj("stationId" -> id, "stationType" -> stationType, "modelFileName" -> model, "user" -> "user"))
    val piezo = jasper(piezometerId, "piezometry", "fiche_station")
    assertEquals("BSS-P-1", (piezo \ "json" \ "CODE_STATION").as[String])
    // The commune code stays a JSON string.
    assertEquals(JsString("99801"), (piezo \ "json" \ "C_COMMUNE").get)
    assertTrue(pdf((piezo \ "targetPath").as[String]).contains("Piezo test"))
    // The generated PDF must not remain among the files that TestApp.openFiles reports.
    assertFalse(TestApp.openFiles.exists(_.endsWith((piezo \ "targetPath").as[String].split("/").last)))
    val qualito = jasper(qualitometerId, "quality", "fiche_station")
    assertTrue(pdf((qualito \ "targetPath").as[String]).contains("BSS-Q-2"))
    // A model name with no matching file gives 500.
    assertEquals(Json.obj("error" -> 500), jasper(piezometerId, "piezometry", "none"))
  }

  @Test def exportModelPdfFillsTheGivenJasper(): Unit = {
    // The output path is chosen by the caller and echoed back as targetPath.
    val out = sys.env("EXPORT_DIRECTORY") + "tmp/modele_pdf.pdf"
    val reply = call(EXPORT_MODEL_PDF, Json.obj("outFile" -> out,
      "fileNameJasper" -> (models + "modele_pdf.jasper"),
      "pdfJsonString" -> Json.arr(Json.obj("CODE_STATION" -> "BSS-P-1", "NOM_STATION" -> "Piezo test")).toString))
    assertEquals(Json.obj("targetPath" -> out), reply)
    assertTrue(pdf(out).contains("BSS-P-1") && pdf(out).contains("Piezo test"))
  }
}
