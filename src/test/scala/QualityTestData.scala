import java.util.UUID

import anorm._
import controllers._
import fr.belrabex.rabbitmq.api.constant.QualityRouting._
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

/** Data and messages of the quality tests: the rows are made by the tests themselves. */
object QualityTestData {
  private lazy val handlers: Map[String, JsValue => String] = {
    val operations = TestApp.instance[OperationController]
    val samples = TestApp.instance[SampleController]
    val campaigns = TestApp.instance[CampaignController]
    Map(
      STATION_OPERATION_READ -> operations.getOperation,
      STATION_QUALITOMETER_OPERATION_ALL_READ -> operations.getOperations,
      STATION_QUALITOMETER_OPERATION_UPDATE -> operations.updateOperation,
      STATION_QUALITOMETER_OPERATION_VALIDATION_UPDATE -> operations.operationsValidation,
      OPERATION_CREATE -> operations.create,
      QUALITOMETER_OPERATION_BY_CAMPAIGN_ALL_READ -> operations.getOperationsByCampaign,
      QUALITOMETER_SAMPLE_READ -> samples.getSample,
      SAMPLE_CREATE -> samples.create,
      SAMPLE_BY_STATION_ALL_READ -> samples.getAllByStation,
      QUALITOMETER_CAMPAIGN_ALL_READ -> campaigns.getQualitometerCampaigns,
      QUALITOMETER_CAMPAIGN_READ -> campaigns.getQualitometerCampaignsByStation)
  }

  /** The reply of the quality service to a message sent to the routing key. */
  def send(key: String, message: JsValue): JsValue = Json.parse(handlers(key)(message))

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
