/*
 * Exports one qualitometer's samples and analyses through the QESOUT routing key, then checks the
 * CSV that comes back as Base64 in `file.content`.
 */
import java.util.Base64

import fr.belrabex.rabbitmq.api.Producer
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}
import qesout.controller.QesoutController

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class QesoutControllerTest extends Producer {
  private def send(key: String, message: JsValue): String = {
    TestApp.app
    Await.result(sendRPC[JsValue](key, message.toString), 1.minute).toString
  }

  @Test def exportsTheSamplesWithTheirAnalyses(): Unit = {
    // Rows of station 990040 are removed child tables first, so each run starts from the same
    // inserts: one station, two operations, two samples and two analyses of sample 1.
    TestApp.instance[Database].withConnection { c =>
      Seq("delete from chroniques_analyses where codequalitometre = 990040",
        "delete from prelevements where codequalitometre = 990040",
        "delete from qualitometres_points_operations where codequalitometre = 990040",
        "delete from qualitometres where codequalitometre = 990040",
        "insert into qualitometres (codequalitometre, codebss) values (990040, 'BSS-QESOUT')",
        "insert into qualitometres_points_operations (codequalitometre, codeoperation, codeproducteur, datedebut) values (990040, 1, 55, '2020-03-01'), (990040, 2, 55, '2020-04-01')",
        "insert into prelevements (codequalitometre, numprelevement, codeoperation, datedebut, referenceproducteurprincipal) values (990040, 1, 1, '2020-03-01', 'REF-1'), (990040, 2, 2, '2020-04-01', 'REF-2')",
        "insert into chroniques_analyses (codequalitometre, numanalyse, numprelevement, dateanalyse, codeparametre, resultat) values (990040, 1, 1, '2020-03-02', '1340', 12.5), (990040, 2, 1, '2020-03-02', '1301', 9.1)")
        .foreach(c.createStatement().execute)
    }
    val reply = send(QesoutController.EXPORT_QESOUT, Json.obj("criterias" -> Json.obj("stations" -> Seq("990040"))))
    // The limit -1 keeps trailing empty fields, which the field counts below depend on.
    val lines = new String(Base64.getDecoder.decode((Json.parse(reply) \ "file" \ "content").as[String]))
      .split(System.lineSeparator).map(_.split(";", -1).toSeq)
    // A header line, then one line per analysis of sample 1, then one line for sample 2, which has
    // no analysis.
    assertEquals(4, lines.length)
    assertEquals(Seq("codebss", "numprelevement"), lines(0).take(2))
    assertEquals(64, lines(1).length)
    assertEquals(Seq("BSS-QESOUT", "1", "01/03/2020", "", "REF-1"), lines(1).take(5))
    // Fields 16, 24 and 25 hold the analysis number, the result and the parameter code.
    assertEquals(Seq(Seq("1", "12.5", "1340"), Seq("2", "9.1", "1301")), lines.slice(1, 3).map(l => Seq(l(16), l(24), l(25))).toSeq)
    assertEquals(Seq("BSS-QESOUT", "2", "01/04/2020", "", "REF-2"), lines(3).take(5))
    // A sample without an analysis stops after its 16 sample fields instead of the full 64.
    assertEquals(16, lines(3).length)
    // A message without `criterias` is answered with error 400.
    assertEquals("""{"error":400}""", send(QesoutController.EXPORT_QESOUT, Json.obj("campaignIds" -> Seq(1))))
  }
}
