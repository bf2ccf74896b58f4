/*
 * Sends an EXPORT_QUESU request over the broker and decodes the Base64 CSV file in the reply.
 * Station 990020 gets two operations, one per producer, 55 and 56, each with one sample; asking
 * for producer 55 must give the header and exactly one data line. A request without stations must
 * come back as an error reply.
 */
import java.util.Base64

import fr.belrabex.rabbitmq.api.Producer
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}
import quesu.controller.QuesuController

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class QuesuControllerTest extends Producer {
  /**
   * Touching the lazy TestApp.app starts the application, and with it its consumers, before the
   * RPC is sent; the reply is turned into text so the error reply can be compared as a string.
   */
  private def send(key: String, message: JsValue): String = {
    TestApp.app
    Await.result(sendRPC[JsValue](key, message.toString), 1.minute).toString
  }

  @Test def exportsTheSamplesOfTheGivenProducers(): Unit = {
    TestApp.instance[Database].withConnection { c =>
      Seq("delete from prelevements where codequalitometre = 990020",
        "delete from qualitometres_points_operations where codequalitometre = 990020",
        "insert into qualitometres_points_operations (codequalitometre, codeoperation, codeproducteur, datedebut) values (990020, 1, 55, '2020-03-01'), (990020, 2, 56, '2020-04-01')",
        "insert into prelevements (codequalitometre, numprelevement, codeoperation, datedebut, referenceproducteurprincipal) values (990020, 1, 1, '2020-03-01', 'REF-1'), (990020, 2, 2, '2020-04-01', 'REF-2')")
        .foreach(c.createStatement().execute)
    }
    val reply = send(QuesuController.EXPORT_QUESU,
      Json.obj("stations" -> Seq(990020), "startDate" -> 1577836800000L, "producers" -> Seq(55)))
    // The CSV is split on the platform line separator, so the export must write that same
    // separator for the line count to hold.
    val lines = new String(Base64.getDecoder.decode((Json.parse(reply) \ "file" \ "content").as[String])).split(System.lineSeparator)
    assertEquals(Seq("codequalitometre", "numprelevement"), lines(0).split(";").take(2).toSeq)
    // Split with limit -1 keeps empty fields, so the empty fifth column is still counted; the date
    // is written day/month/year.
    assertEquals(Seq("990020", "1", "1", "01/03/2020", "", "REF-1"), lines(1).split(";", -1).take(6).toSeq)
    // Header plus the producer 55 sample only; the producer 56 sample is left out.
    assertEquals(2, lines.length)
    assertEquals("""{"error":400}""", send(QuesuController.EXPORT_QUESU, Json.obj("producers" -> Seq(55))))
  }
}
