/*
 * Checks the EDILABO planning export end to end. It resets and seeds a campaign with two stations,
 * sends an RPC on EXPORT_PLANNING_EDILABO, decodes the base64 xlsx from the reply's file.content
 * and reads its first sheet. The sampled station must show its sample and point, and the unsampled
 * one must show empty cells. An unknown campaign must come back as a 404 error object and a
 * missing one as a 400.
 */
import java.io.ByteArrayInputStream
import java.util.Base64

import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.ExportRouting._
import org.apache.poi.ss.usermodel.{DataFormatter, WorkbookFactory}
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class ExportEDILABOControllerTest extends Producer {
  /**
   * Runs the statements in the given order on one connection, so each test starts from the rows it
   * inserts, whatever an earlier run left behind.
   */
  private def sql(statements: String*): Unit =
    TestApp.instance[Database].withConnection(c => statements.foreach(c.createStatement().execute))

  /**
   * TestApp.app is evaluated before the RPC is sent. The reply is awaited for one minute at most
   * and turned back into JSON text, so error replies can be compared as plain strings.
   */
  private def call(message: JsValue): String = {
    TestApp.app
    Await.result(sendRPC[JsValue](EXPORT_PLANNING_EDILABO, message.toString), 1.minute).toString
  }

  @Test def planningListsTheSamplesOfTheCampaignStations(): Unit = {
    sql(
      "delete from qualitometres_points_operations where codequalitometre in (990701, 990702)",
      "delete from qualitometres_points where codequalitometre in (990701, 990702)",
      "delete from prelevements where codequalitometre in (990701, 990702)",
      "delete from campagnes_sites where codecampagne = 990801",
      "delete from qualitometres where codequalitometre in (990701, 990702)",
      "delete from communes where codecommune = '84902'",
      "insert into communes (codecommune, nom) values ('84902', 'Commune qualite')",
      "insert into qualitometres (codequalitometre, codebss, nom, codecommune) values (990701, 'BSS-A', 'Qualito A', '84902'), (990702, 'BSS-B', 'Qualito B', '84902')",
      "insert into campagnes_sites (codecampagne, codesite) values (990801, 990701), (990801, 990702)",
      "insert into prelevements (codequalitometre, numprelevement, codeoperation, datedebut) values (990701, 1, 5, '2023-05-10'), (990701, 2, 6, '2022-05-10')",
      "insert into qualitometres_points (codequalitometre, codepoint, identifiant, nom) values (990701, 1, 'P1', 'Point 1')",
      "insert into qualitometres_points_operations (codequalitometre, codeoperation, codepoint) values (990701, 5, 1)"
    )
    // The start date is 2023-01-01 local time, in epoch millis. Sample 1 (2023-05-10) falls after
    // it and sample 2 (2022-05-10) before it, and only sample 1 is expected in the sheet.
    val reply = call(Json.obj("idCampaign" -> 990801, "startDate" -> new org.joda.time.DateTime(2023, 1, 1, 0, 0).getMillis, "exportType" -> "xlsx"))
    val sheet = WorkbookFactory.create(new ByteArrayInputStream(
      Base64.getDecoder.decode((Json.parse(reply) \ "file" \ "content").as[String]))).getSheetAt(0)
    val formatter = new DataFormatter()
    // Row 0 is skipped as the header. For each data row the first 13 columns are formatted as
    // displayed, and a missing cell gives an empty string.
    val rows = (1 to sheet.getLastRowNum).map(r => (0 until 13).map(c => formatter.formatCellValue(sheet.getRow(r).getCell(c))))
    assertEquals(2, rows.size)
    val sampled = rows.find(_.head == "BSS-A").get
    assertEquals(Seq("BSS-A", "Qualito A", "84902", "Commune qualite"), sampled.take(4))
    // Columns 7 and 8 hold the sample number and date, and 11 and 12 the point. The point is
    // reached through operation 5 of sample 1.
    assertEquals(Seq("1", "10/05/2023", "P1", "Point 1"), Seq(sampled(7), sampled(8), sampled(11), sampled(12)))
    // The station without a sample in range is still listed, with its sample and point columns
    // left empty.
    assertEquals(Seq("BSS-B", "", ""), { val b = rows.find(_.head == "BSS-B").get; Seq(b.head, b(7), b(11)) })
    assertEquals("""{"error":404}""", call(Json.obj("idCampaign" -> 990899, "exportType" -> "xlsx")))
    assertEquals("""{"error":400}""", call(Json.obj("exportType" -> "xlsx")))
  }
}
