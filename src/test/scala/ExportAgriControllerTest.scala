/*
 * Checks the agricultural export routes against the rows AgriTestData inserts before each test,
 * for survey AgriTestData.idSurvey and exploitations such as 990301 and 990302. Each call sends a
 * JSON message and turns the reply back into text, so errors are compared as strings like
 * {"error":400}, while file replies hold base64 under file.content and are read back as CSV lines
 * or as the cell texts of the first XLSX sheet.
 */
import java.io.ByteArrayInputStream
import java.util.Base64

import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ExportRouting._
import org.apache.poi.ss.usermodel.{DataFormatter, WorkbookFactory}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class ExportAgriControllerTest extends Producer {
  private val id = AgriTestData.idSurvey

  @Before def data(): Unit = AgriTestData.insert()

  private def call(key: String, message: JsValue): String = {
    TestApp.app
    Await.result(sendRPC[JsValue](key, message.toString), 1.minute).toString
  }

  private def content(reply: String): Array[Byte] =
    Base64.getDecoder.decode((Json.parse(reply) \ "file" \ "content").as[String])

  /**
   * Splits on the platform line separator, so the export must end its lines with it; a trailing
   * separator adds no empty last element, since String.split drops trailing empty strings.
   */
  private def csvLines(reply: String): Seq[String] = new String(content(reply)).split(System.lineSeparator).toSeq

  /** The text of every cell of the first sheet, row by row. */
  private def xlsxRows(reply: String): Seq[Seq[String]] = {
    // A missing row gives an empty Seq; getLastCellNum is one past the last cell, or -1 for a row
    // without cells, which leaves the range empty, and DataFormatter formats a missing cell inside
    // the range as an empty string.
    val sheet = WorkbookFactory.create(new ByteArrayInputStream(content(reply))).getSheetAt(0)
    val formatter = new DataFormatter()
    (0 to sheet.getLastRowNum).map(r => Option(sheet.getRow(r)).toSeq.flatMap(row =>
      (0 until row.getLastCellNum).map(c => formatter.formatCellValue(row.getCell(c)))))
  }

  private def idAndType(typeFile: String) = Json.obj("id" -> id, "typeFile" -> typeFile)

  @Test def exploitationsServicesGivesOneLinePerComputedService(): Unit = {
    val params = Json.obj("ids" -> Seq(990301, 990302), "calculationDate" -> new DateTime(2024, 1, 15, 0, 0).getMillis,
      "quoteDate" -> new DateTime(2024, 2, 1, 0, 0).getMillis, "codification" -> 1, "orderTitle" -> "Devis")
    val csv = csvLines(call(EXPORT_AGRI_EXPLOITATIONS_SERVICES, params + ("exportType" -> Json.toJson("csv"))))
    // The first column, headed Numéro_Commande in the XLSX, joins the two codes of the
    // exploitation, and the order title Devis comes out as Devis 2024.
    assertTrue(csv.exists(_.startsWith("_IC-A_EXPL-A;IC-A;Devis 2024;01/02/2024;01/01/2024;P1;5.0")))
    assertTrue(csv.exists(_.startsWith("_IC-B_EXPL-B;IC-B;Devis 2024;01/02/2024;01/01/2024;P1;7.0")))
    val xlsxReply = call(EXPORT_AGRI_EXPLOITATIONS_SERVICES, params + ("exportType" -> Json.toJson("xlsx")))
    assertTrue((Json.parse(xlsxReply) \ "file" \ "filename").as[String].endsWith(".xlsx"))
    val xlsx = xlsxRows(xlsxReply)
    assertEquals("Numéro_Commande", xlsx.head.head)
    assertEquals(Set("_IC-A_EXPL-A", "_IC-B_EXPL-B"), xlsx.tail.map(_.head).toSet)
    // A message holding only ids is answered with 400.
    assertEquals("""{"error":400}""", call(EXPORT_AGRI_EXPLOITATIONS_SERVICES, Json.obj("ids" -> Seq(990301))))
  }

  @Test def contactsSurveyListsTheManagers(): Unit = {
    // An update row with a null codeintervenant is added first; the export must still succeed and
    // list both managers.
    AgriTestData.sql(s"insert into agri_declarations_intervenants_maj (enqueteid, codeexploitation, codeintervenant, typecontact, nom) values ($id, 990301, null, 1, 'Nouveau préleveur')")
    val message = Json.obj("id" -> id, "params" -> Json.obj("idsExploitations" -> Seq(990301, 990302), "typeFile" -> "csv"))
    val csv = csvLines(call(EXPORT_AGRI_SURVEY_CONTACTS, message))
    assertTrue(csv.head.startsWith("Enquête;Année;Codification"))
    assertTrue(csv.exists(l => l.contains("EXPL-A") && l.contains("Gestionnaire A")))
    assertTrue(csv.exists(l => l.contains("EXPL-B") && l.contains("Gestionnaire B")))
    // ++ replaces the params key, here asking for a PDF of one exploitation, which is answered
    // with 500.
    assertEquals("""{"error":500}""", call(EXPORT_AGRI_SURVEY_CONTACTS, message ++ Json.obj("params" -> Json.obj("idsExploitations" -> Seq(990301), "typeFile" -> "pdf"))))
  }

  @Test def exploitationsConsosGivesTheMeterReadings(): Unit = {
    val message = Json.obj("params" -> Json.obj("idsExploitations" -> AgriTestData.idsExploitations), "typeFile" -> "xlsx")
    val rows = xlsxRows(call(EXPORT_AGRI_EXPLOITATIONS_CONSOS, message))
    assertEquals("ID_Usager", rows.head.head)
    val expl = rows.tail.find(_.head == "EXPL-A").get
    // The values expected at indices 4, 19, 22, 25 and 26 pin the column layout, so adding a
    // column before them shifts these positions.
    assertEquals(Seq("PT-A", "EP-A", "DC-A", "Index", "01/06/2023"), Seq(expl(4), expl(19), expl(22), expl(25), expl(26)))
    assertEquals(Set("EXPL-A", "EXPL-B"), rows.tail.map(_.head).toSet)
    assertTrue(csvLines(call(EXPORT_AGRI_EXPLOITATIONS_CONSOS, message + ("typeFile" -> Json.toJson("csv")))).exists(_.startsWith("EXPL-B;")))
    // Without params the route answers 400.
    assertEquals("""{"error":400}""", call(EXPORT_AGRI_EXPLOITATIONS_CONSOS, Json.obj("typeFile" -> "csv")))
  }

  @Test def surveyConsosAnswersAFile(): Unit = {
    assertTrue(csvLines(call(EXPORT_AGRI_SURVEY_CONSOS, idAndType("csv"))).nonEmpty)
    assertEquals("""{"error":500}""", call(EXPORT_AGRI_SURVEY_CONSOS, idAndType("pdf")))
  }

  @Test def surveyConsosAllStartsWithItsHeader(): Unit = {
    assertTrue(csvLines(call(EXPORT_AGRI_SURVEY_CONSOS_ALL, idAndType("csv"))).head.startsWith("Enquête;Année_Réel"))
    // Without typeFile the answer is 400.
    assertEquals("""{"error":400}""", call(EXPORT_AGRI_SURVEY_CONSOS_ALL, Json.obj("id" -> id)))
  }

  @Test def agencySurveyAnswersAnXlsx(): Unit = {
    assertTrue(xlsxRows(call(EXPORT_AGENCY_SURVEY_ALL_READ, idAndType("xlsx"))).nonEmpty)
    assertEquals("""{"error":400}""", call(EXPORT_AGENCY_SURVEY_ALL_READ, Json.obj("typeFile" -> "xlsx")))
  }

  @Test def surveyUsagesRealAnswersAnXlsx(): Unit = {
    // Two readings of meter 990602, in September and in October, give the values looked up below.
    AgriTestData.sql("insert into mat_chroniques (idmateriel, typemesure, datemesure, mesure) values (990602, 2, '2022-09-15', 300), (990602, 2, '2022-10-15', 400)")
    val rows = xlsxRows(call(EXPORT_AGRI_SURVEY_USAGES_REAL, idAndType("xlsx")))
    val september = rows.head.indexOf("Index_Septembre")
    // Each month takes two columns, meter code then index, so the four cells starting just before
    // Index_Septembre read DC-A, 300, DC-A, 400; the row is the one with EXPL-A in column 5.
    assertEquals(Seq("DC-A", "300", "DC-A", "400"), rows.tail.find(_(5) == "EXPL-A").get.slice(september - 1, september + 3))
    assertEquals("""{"error":500}""", call(EXPORT_AGRI_SURVEY_USAGES_REAL, idAndType("doc")))
  }

  @Test def surveyNoUsesListsThePointsWithoutUsage(): Unit = {
    // The survey year becomes 2024, which the first column of each expected line must show.
    AgriTestData.sql(s"update agri_enquetes set annee = 2024 where id = $id")
    val csv = csvLines(call(EXPORT_AGRI_SURVEY_NO_USES, idAndType("csv")))
    assertTrue(csv.exists(_.startsWith("2024;EXPL-A;Gestionnaire A;84901;Commune test;")))
    assertTrue(csv.exists(_.startsWith("2024;EXPL-B;")))
    // Survey id 1 gives exactly one CSV line.
    assertEquals(1, csvLines(call(EXPORT_AGRI_SURVEY_NO_USES, Json.obj("id" -> 1, "typeFile" -> "csv"))).size)
  }
}
