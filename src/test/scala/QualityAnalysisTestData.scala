import java.util.UUID

import anorm._
import controllers.QualityController
import dao.itf.AnalysisDao
import fr.belrabex.rabbitmq.api.Producer
import model.Analysis
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.JodaReads._
import play.api.libs.json.{JsLookupResult, JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** Rows of qualitometers, operations, samples and analyses that the quality tests insert. */
object QualityAnalysisTestData {
  def database: Database = TestApp.instance[Database]

  def update(sql: SimpleSql[Row]): Int = database.withConnection { implicit c => sql.executeUpdate() }

  def nextId(table: String, column: String): Int = database.withConnection { implicit c =>
    SQL"select coalesce(max(#$column), 0)::integer + 1 from #$table".as(SqlParser.scalar[Int].single)
  }

  /** A threshold code that neither the thresholds nor the parameter thresholds use yet. */
  def newThresholdCode(): Int = math.max(nextId("analyses_seuils", "codeseuil"), nextId("analyses_seuils_parametres", "codeseuil"))

  def unique: String = UUID.randomUUID().toString.take(8)

  /** A new qualitometer of this BSS code; returns its id. */
  def qualitometer(code: String): Int = {
    val id = nextId("qualitometres", "codequalitometre")
    update(SQL"insert into qualitometres (codequalitometre, codebss, nom) values ($id, $code, ${"Station " + code})")
    id
  }

  /** An operation of the qualitometer with its sample of the same number, both on the date. */
  def operationWithSample(qualitometer: Int, number: Int, date: DateTime,
                          qualification: Option[Int] = None, status: Option[Int] = None): Unit = {
    update(SQL"""insert into qualitometres_points_operations (codequalitometre, codeoperation, codepoint, datedebut,
                   qualification, statut)
                 values ($qualitometer, $number, 1, ${date.toDate}, $qualification, $status)""")
    update(SQL"""insert into prelevements (codequalitometre, numprelevement, codeoperation, datedebut, heuredebut)
                 values ($qualitometer, $number, $number, ${date.toDate}, ${date.toDate})""")
  }

  /** An analysis of a sample of the qualitometer. */
  def analysis(qualitometer: Int, sample: Int, parameter: String, result: Double): Analysis =
    Analysis(prelevementId = sample, qualitometerId = qualitometer, parameter = Some(parameter), result = Some(result),
      unit = Some("162"))

  def insertAnalyses(code: String, analyses: Analysis*): Unit = TestApp.instance[AnalysisDao].insert(code, analyses)

  /** The quality controller, constructed (and so serving the quality routing keys) before a test sends anything. */
  lazy val quality: QualityController = TestApp.instance[QualityController]

  private object producer extends Producer

  /** Sends the message to the routing key and gives the reply. */
  def send(key: String, message: JsValue): JsValue = {
    quality
    Await.result(producer.sendRPC[JsValue](key, message.toString), 1.minute)
  }

  /** The date of a reply, in milliseconds. */
  def millis(date: JsLookupResult): Long = date.as[DateTime].getMillis
}
