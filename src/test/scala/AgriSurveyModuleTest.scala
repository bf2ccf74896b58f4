import AgriModuleTestData._
import anorm._
import fr.belrabex.rabbitmq.api.constant.AgriRouting._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._

/** The routes of SurveyModuleController, sent through RabbitMQ on the rows of AgriModuleTestData. */
class AgriSurveyModuleTest {
  @Before def serve(): Unit = {
    setUp
    TestApp.instance[SurveyModuleController]
  }

  private def ids(reply: JsValue, key: String): Seq[Long] = reply.as[Seq[JsValue]].map(s => (s \ key).as[Long])

  private def scalarOf[T](sql: String)(implicit c: Column[T]): T = db.withConnection { implicit con =>
    SQL(sql).as(SqlParser.scalar[T].single)
  }

  @Test def readsASurveyOr404(): Unit = {
    assertEquals("Enquete test", (send(AGRI_SURVEY_READ, Json.obj("id" -> 920001)) \ "name").as[String])
    assertEquals(404, (send(AGRI_SURVEY_READ, Json.obj("id" -> 920999)) \ "error").as[Int])
  }

  @Test def duplicatesASurvey(): Unit = {
    val reply = send(AGRI_SURVEY_DUPLICATE, Json.obj("idToDuplicate" -> 920001, "name" -> "Copie", "yearSurvey" -> 2024))
    val newId = (reply \ "newIdSurvey").as[Long]
    exec(s"delete from agri_enquetes where id = $newId")
    assertEquals(1, (reply \ "insert").as[Int])
    assertEquals(404, (send(AGRI_SURVEY_DUPLICATE, Json.obj("idToDuplicate" -> 920999)) \ "error").as[Int])
  }

  @Test def readsAllSurveys(): Unit =
    assertTrue(ids(send(AGRI_SURVEY_ALL_READ, Json.obj()), "idSurvey").contains(920001L))

  @Test def readsSurveysWithTheirNumberOfDeclarations(): Unit = {
    val survey = send(AGRI_SURVEY_ALL_READ_STATS, Json.obj()).as[Seq[JsValue]].find(s => (s \ "idSurvey").as[Long] == 920001).get
    assertEquals(1, (survey \ "nbDeclarations").as[Int])
  }

  @Test def updatesThenDeletesASurvey(): Unit = {
    exec("delete from agri_enquetes where id = 920010", "insert into agri_enquetes (id, libelle, annee) values (920010, 'A modifier', 2023)")
    val survey = Json.obj("idSurvey" -> 920010, "name" -> "Modifiee", "year" -> 2024)
    assertEquals(1, (send(AGRI_SURVEY_UPDATE, Json.obj("user" -> "agri", "id" -> 920010, "survey" -> survey)) \ "update").as[Int])
    assertEquals("Modifiee", scalarOf[String]("select libelle from agri_enquetes where id = 920010"))
    assertEquals(1, (send(AGRI_SURVEY_UPDATE, Json.obj("user" -> "agri", "id" -> -1, "survey" -> survey)) \ "delete").as[Int])
  }

  @Test def createsASurvey(): Unit = {
    val id = (send(AGRI_SURVEY_CREATE, Json.obj("user" -> "agri", "survey" -> Json.obj("name" -> "Nouvelle", "year" -> 2025))) \ "id").as[Long]
    assertEquals("Nouvelle", scalarOf[String](s"select libelle from agri_enquetes where id = $id"))
    exec(s"delete from agri_enquetes where id = $id")
  }

  @Test def deletesASurveyWithItsRows(): Unit = {
    exec("delete from agri_enquetes where id = 920011", "delete from agri_declarations where enqueteid = 920011",
      "insert into agri_enquetes (id, libelle, annee) values (920011, 'A supprimer', 2023)",
      "insert into agri_declarations (id, codeexploitation, enqueteid) values (920011, 920009, 920011)")
    assertEquals(2, (send(AGRI_SURVEY_DELETE, Json.obj("id" -> 920011)) \ "delete").as[Int])
  }

  @Test def readsTheBreakdownOfRequestedVolumes(): Unit = {
    val rows = send(AGRI_SURVEY_BREAKDOWN_READ, Json.obj("id" -> 920001)).as[Seq[JsValue]]
    assertEquals(1, rows.size)
    assertEquals(9200.0, (rows.head \ "requestedVolume").as[Double], 0.001)
  }

  @Test def readsTheForecastOfTheSurveysAndNothingForNoSurvey(): Unit = {
    val rows = send(AGRI_SURVEY_FORECAST_READ, Json.obj("ids" -> Seq(920001))).as[Seq[JsValue]]
    assertEquals(1, rows.size)
    assertTrue(rows.head.toString.contains("PT-920001"))
    assertEquals(Json.arr(), send(AGRI_SURVEY_FORECAST_READ, Json.obj("ids" -> Seq[Int]())))
  }

  @Test def readsTheForecastOfAnUge(): Unit =
    assertTrue(send(AGRI_UGE_FORECAST_READ, Json.obj("idUge" -> 920001, "year" -> 2023)).toString.contains("PT-920001"))

  @Test def readsTheActualUse(): Unit = {
    val rows = send(AGRI_SURVEY_ACTUALUSE_READ, Json.obj("id" -> 920001)).as[Seq[JsValue]]
    assertEquals(1, rows.size)
    assertTrue(rows.head.toString.contains("POMPE-1"))
  }

  @Test def readsTheActualConsumptionOfTheMeters(): Unit = {
    val rows = send(AGRI_SURVEY_ACTUALCONSUMPTION_READ, Json.obj("id" -> 920001)).toString
    assertTrue(rows, rows.contains("COMPTEUR-1"))
    assertTrue(rows, rows.contains("200"))
  }

  @Test def exportsTheDeclarationsOfTheSurvey(): Unit = {
    val rows = send(AGRI_SURVEY_EXPORT_FULL_ALL_READ, Json.obj("id" -> 920001)).as[Seq[JsValue]]
    assertEquals(1, rows.size)
    assertTrue(rows.head.toString.contains("60 %"))
  }

  @Test def warnsOfExploitationsWithoutDeclaration(): Unit = {
    val warnings = send(AGRI_SURVEY_DECLARATIONS_CONTROL, Json.obj("idSurvey" -> 920001, "idExploitations" -> Seq(920001, 920009), "year" -> 2023))
    assertEquals(Seq(920009L), ids(warnings, "idExploitation"))
  }

  @Test def updatesTheSurveyParameters(): Unit = {
    val params = Json.arr(Json.obj("parameter" -> "usagesInNotification", "value" -> "7"))
    assertEquals(1, (send(AGRI_SURVEY_PARAMS_UPDATE, Json.obj("user" -> "agri", "id" -> 920001, "params" -> params)) \ "update").as[Int])
    assertEquals(1, (send(AGRI_SURVEY_PARAMS_UPDATE, Json.obj("user" -> "agri", "id" -> 920001, "params" -> params)) \ "update").as[Int])
    assertEquals("7", scalarOf[String]("select valeur from agri_enquetes_parametres where idenquete = 920001 and parametre = 'usagesInNotification'"))
  }

  @Test def summarizesTheSurveysWithTheirDeclarations(): Unit = {
    val survey = send(AGRI_SURVEY_SUMMARY, Json.obj()).as[Seq[JsValue]].find(s => (s \ "idSurvey").as[Long] == 920001).get
    assertEquals(Seq(920001L), (survey \ "link_declarations").as[Seq[Long]])
  }

  @Test def readsTheVolumesOfTheManagementUnits(): Unit = {
    val attributed = send(AGRI_SURVEYS_VOLUMES_YEAR_READ, Json.obj("type" -> "attributed", "date" -> millis("2023-03-01")))
      .as[Seq[JsValue]].find(r => (r \ "idSubUge").asOpt[String].contains("SUGE-920002")).get
    assertEquals(4000.0, (attributed \ "volume").as[Double], 0.001)
    val consumed = send(AGRI_SURVEYS_VOLUMES_YEAR_READ, Json.obj("type" -> "consumed", "date" -> millis("2022-01-01"), "endDate" -> millis("2022-12-31")))
      .as[Seq[JsValue]].filter(r => (r \ "idSubUge").asOpt[String].contains("SUGE-920002"))
    assertEquals(Seq(200.0), consumed.map(r => (r \ "volume").as[Double]).distinct)
    assertEquals(400, (send(AGRI_SURVEYS_VOLUMES_YEAR_READ, Json.obj("type" -> "consumed", "date" -> millis("2022-01-01"))) \ "error").as[Int])
  }

  @Test def readsTheVolumesOfAnUgeByPointUsageSamplerAndCity(): Unit = {
    val reply = send(AGRI_UGE_VOLUMES_YEAR_ALL_READ, Json.obj("id" -> 920002, "date" -> millis("2022-01-01"),
      "endDate" -> millis("2022-12-31"), "params" -> Json.obj("volumesShow" -> "consumed")))
    val point = (reply \ "pointsVolumes").as[Seq[JsValue]].head
    assertEquals(200.0, (point \ "consumedVolumes").as[Double], 0.001)
    assertEquals(1, (reply \ "citiesVolumes").as[Seq[JsValue]].size)
  }

  @Test def readsTheIrrigationEfficiencyOfAnUgeWithoutStations(): Unit = {
    val reply = send(AGRI_UGE_VOLUMES_YEAR_ALL_READ, Json.obj("id" -> 920002, "date" -> millis("2022-01-01"),
      "endDate" -> millis("2022-12-31"), "params" -> Json.obj("volumesShow" -> "irrigEfficiency")))
    assertEquals(52, (reply \ "irrigDatas" \ "percentNeedCoveredByIrrigation").as[Seq[JsValue]].size)
    assertEquals(52, (reply \ "irrigDatas" \ "allowedVolume").as[Seq[JsValue]].size)
  }

  @Test def recalculatesTheRequestedVolumes(): Unit = {
    exec("delete from agri_prel_usages_previ where idusageprevi = 920040",
      """insert into agri_prel_usages_previ (idusageprevi, codeinstallation, idexploitation, enqueteid, anneedemande, idusage, idculture, surface)
         values (920040, 920001, 920009, 920040, 2023, 7, 920001, 2)""")
    assertEquals(1, (send(AGRI_SURVEY_RECALCULATE_VOLUMES, Json.obj("id" -> 920040)) \ "update").as[Int])
    assertEquals(1200.0, scalarOf[Double]("select volumedemandeannuel from agri_prel_usages_previ where idusageprevi = 920040"), 0.001)
  }

  @Test def validatesTheAuthorizedVolumes(): Unit = {
    exec("delete from agri_prel_volumes where idenquete = 920050",
      "insert into agri_prel_volumes (codeinstallation, idexploitation, idenquete, idusageprevi, volumeattribue) values (920001, 920009, 920050, 920050, 700)")
    assertEquals(1, (send(AGRI_SURVEY_VALIDATE_VOLUMES, Json.obj("id" -> 920050, "user" -> "agri")) \ "update").as[Int])
    assertEquals(700.0, scalarOf[Double]("select volumeautorise from agri_prel_volumes where idenquete = 920050"), 0.001)
    assertEquals("agri", scalarOf[String]("select loginautorisation from agri_prel_volumes where idenquete = 920050"))
  }
}
