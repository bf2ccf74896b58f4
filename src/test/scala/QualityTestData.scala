import java.util.UUID

import anorm._
import controllers.QualityController
import fr.belrabex.outside.OutsideServices
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.api.constant.QualityRouting._
import play.api.db.Database
import play.api.libs.json.{JsObject, JsValue, Json}

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/** Data and messages of the quality tests: the rows are made by the tests themselves. */
object QualityTestData extends Producer {
  /** The quality queue and the outside services stand-in, served before a test sends anything. */
  lazy val served: Unit = {
    TestApp.instance[OutsideServices]
    TestApp.instance[QualityController]
  }

  /** The reply of the quality service to a message sent to the routing key. */
  def send(key: String, message: JsValue): JsValue = {
    served
    Await.result(sendRPC[JsValue](key, message.toString), 1.minute)
  }

  def update(sql: SimpleSql[Row]): Int = TestApp.instance[Database].withConnection { implicit c => sql.executeUpdate() }

  def nextId(table: String, column: String): Int = TestApp.instance[Database].withConnection { implicit c =>
    SQL"select coalesce(max(#$column), 0)::integer + 1 from #$table".as(SqlParser.scalar[Int].single)
  }

  def unique: String = UUID.randomUUID().toString.take(8)

  /** A new qualitometer (plain row); returns its id and its BSS code. */
  def qualitometer(): (Int, String) = {
    val id = nextId("qualitometres", "codequalitometre")
    val code = "Q" + unique
    update(SQL"insert into qualitometres (codequalitometre, codebss, nom) values ($id, $code, ${"Station " + code})")
    (id, code)
  }

  /** Creates a qualitometer through QUALITOMETER_CREATE, with the fields and links given; returns its id and its code. */
  def createQualitometer(fields: JsObject = Json.obj(), links: JsObject = Json.obj()): (Int, String) = {
    val code = "Q" + unique
    val reply = send(QUALITOMETER_CREATE, Json.obj("qualitometer" -> (Json.obj("id" -> 0, "code" -> code) ++ fields)) ++ links)
    ((reply \ "id").as[Int], code)
  }

  /** The analyses table of a station, with the columns the analyses are read from. */
  def analysesTable(code: String): Unit =
    update(SQL"""create table #${"\"analyses_" + code.toLowerCase + "\""} (numanalyse real, numprelevement real, codequalitometre real,
                 dateanalyse timestamp, heureanalyse timestamp, codeproducteur real, codelabo real, accreditation varchar(1),
                 resultat real, codeparametre varchar(5), codeunite varchar(5), coderemarque varchar(2), codelieu varchar(1),
                 codedifficulte varchar(1), codequalification varchar(1), codemethode varchar(5), codefraction varchar(5),
                 codemethodefraction varchar(5), codesupport varchar(5), statutmesure varchar(1), commentaireanalyse text,
                 commentaireresultat text, numechantillon integer, incertitudeanalytique real, codesolvant varchar(5),
                 resultatref real, limitequantification real, limitedetection real, seuilsaturation real)""")

  /** Creates an operation of the qualitometer at point 1 through OPERATION_CREATE; returns its id. */
  def operation(qualitometer: Int, date: String, hour: Option[String] = None): Int = {
    val reply = send(OPERATION_CREATE, Json.obj("dateStart" -> date, "hourStart" -> hour, "qualitometer" -> qualitometer, "point" -> 1))
    (reply \ "id").as[Int]
  }

  /** Creates the sample of an operation through SAMPLE_CREATE; returns its number. */
  def sample(qualitometer: Int, operation: Int, date: String): Int = {
    val reply = send(SAMPLE_CREATE, Json.obj("qualitometer" -> qualitometer, "startDate" -> date, "startHour" -> date,
      "operation" -> operation))
    (reply \ "id").as[Int]
  }
}
