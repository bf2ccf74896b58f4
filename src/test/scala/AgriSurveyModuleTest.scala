/*
 * Exercises the survey routes of SurveyModuleController by sending JSON payloads under AgriRouting
 * keys and checking the JSON replies, and sometimes the tables as well through scalarOf. Before
 * each test, serve runs setUp and then builds the controller, so any message a test sends has a
 * consumer. The helpers setUp, send, exec, db and millis are used unqualified and come in through
 * the wildcard imports. Tests that add their own rows use ids in the 920xxx range and often delete
 * those ids first, so a row left by an earlier run does not break the insert. Some tests also
 * clean up in a finally block, so later tests see the shared rows unchanged.
 */
import AgriModuleTestData._
import anorm._
import fr.belrabex.rabbitmq.api.constant.AgriRouting._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._

/** The routes of SurveyModuleController, sent through RabbitMQ on the rows of AgriModuleTestData. */
class AgriSurveyModuleTest {
  /**
   * setUp runs before the controller is requested, so the data is in place before the controller
   * can answer any message.
   */
  @Before def serve(): Unit = {
    setUp
    TestApp.instance[SurveyModuleController]
  }

  /**
   * Reads the reply as a JSON array and takes the field key of each element as a Long, in array
   * order. For example, [{"idSurvey":1},{"idSurvey":2}] with key "idSurvey" gives Seq(1, 2). It
   * throws if the reply is not an array or an element lacks a numeric key.
   */
  private def ids(reply: JsValue, key: String): Seq[Long] = reply.as[Seq[JsValue]].map(s => (s \ key).as[Long])

  /**
   * Runs sql on a connection from db and parses one column of one row as T through the implicit
   * anorm Column. The parser's single throws when the query returns no row or more than one, so
   * each query must select exactly one row.
   */
  private def scalarOf[T](sql: String)(implicit c: Column[T]): T = db.withConnection { implicit con =>
    SQL(sql).as(SqlParser.scalar[T].single)
  }

  /**
   * Survey 920001 is a fixture row; 920999 has no row, so the reply is an error object with 404
   * instead of a survey.
   */
  @Test def readsASurveyOr404(): Unit = {
    assertEquals("Enquete test", (send(AGRI_SURVEY_READ, Json.obj("id" -> 920001)) \ "name").as[String])
    assertEquals(404, (send(AGRI_SURVEY_READ, Json.obj("id" -> 920999)) \ "error").as[Int])
  }

  /**
   * The copy is deleted as soon as its id is read and before any assertion, so a failing assertion
   * does not leave it in the table. The second send names a missing survey and carries no name or
   * year.
   */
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
    // The .get throws if survey 920001 is not in the reply, which fails the test.
    val survey = send(AGRI_SURVEY_ALL_READ_STATS, Json.obj()).as[Seq[JsValue]].find(s => (s \ "idSurvey").as[Long] == 920001).get
    assertEquals(1, (survey \ "nbDeclarations").as[Int])
  }

  /**
   * Deleting 920010 before inserting it lets the test run again after a run that stopped halfway.
   */
  @Test def updatesThenDeletesASurvey(): Unit = {
    exec("delete from agri_enquetes where id = 920010", "insert into agri_enquetes (id, libelle, annee) values (920010, 'A modifier', 2023)")
    val survey = Json.obj("idSurvey" -> 920010, "name" -> "Modifiee", "year" -> 2024)
    assertEquals(1, (send(AGRI_SURVEY_UPDATE, Json.obj("user" -> "agri", "id" -> 920010, "survey" -> survey)) \ "update").as[Int])
    assertEquals("Modifiee", scalarOf[String]("select libelle from agri_enquetes where id = 920010"))
    // The same update route with id -1 is answered with a delete count rather than an update
    // count.
    assertEquals(1, (send(AGRI_SURVEY_UPDATE, Json.obj("user" -> "agri", "id" -> -1, "survey" -> survey)) \ "delete").as[Int])
  }

  @Test def createsASurvey(): Unit = {
    // The id comes from the reply and is used both to check the stored label and to remove the row
    // afterwards.
    val id = (send(AGRI_SURVEY_CREATE, Json.obj("user" -> "agri", "survey" -> Json.obj("name" -> "Nouvelle", "year" -> 2025))) \ "id").as[Long]
    assertEquals("Nouvelle", scalarOf[String](s"select libelle from agri_enquetes where id = $id"))
    exec(s"delete from agri_enquetes where id = $id")
  }

  @Test def deletesASurveyWithItsRows(): Unit = {
    // Two rows are prepared: survey 920011 and one declaration that points to it through
    // enqueteid. The reply counts 2 deletions for them.
    exec("delete from agri_enquetes where id = 920011", "delete from agri_declarations where enqueteid = 920011",
      "insert into agri_enquetes (id, libelle, annee) values (920011, 'A supprimer', 2023)",
      "insert into agri_declarations (id, codeexploitation, enqueteid) values (920011, 920009, 920011)")
    assertEquals(2, (send(AGRI_SURVEY_DELETE, Json.obj("id" -> 920011)) \ "delete").as[Int])
  }

  @Test def readsTheBreakdownOfRequestedVolumes(): Unit = {
    val rows = send(AGRI_SURVEY_BREAKDOWN_READ, Json.obj("id" -> 920001)).as[Seq[JsValue]]
    assertEquals(1, rows.size)
    // The tolerance of 0.001 absorbs rounding in the computed volume.
    assertEquals(9200.0, (rows.head \ "requestedVolume").as[Double], 0.001)
  }

  @Test def readsTheForecastOfTheSurveysAndNothingForNoSurvey(): Unit = {
    val rows = send(AGRI_SURVEY_FORECAST_READ, Json.obj("ids" -> Seq(920001))).as[Seq[JsValue]]
    assertEquals(1, rows.size)
    assertTrue(rows.head.toString.contains("PT-920001"))
    // An empty ids list is answered with an empty JSON array, not an error.
    assertEquals(Json.arr(), send(AGRI_SURVEY_FORECAST_READ, Json.obj("ids" -> Seq[Int]())))
  }

  @Test def readsTheForecastOfAnUge(): Unit = {
    assertTrue(send(AGRI_UGE_FORECAST_READ, Json.obj("idUge" -> 920001, "year" -> 2023)).toString.contains("PT-920001"))
    // the point declared again in another survey of the year, with its own usage
    exec("insert into agri_enquetes (id, libelle, annee, typeenquete) values (920004, 'Enquete bis', 2023, 1)",
      "insert into agri_declarations_pt_prel (enqueteid, codeexploitation, codeinstallation, codeetat) values (920004, 920001, 920001, 1)",
      """insert into agri_prel_usages_previ (idusageprevi, codeinstallation, idexploitation, enqueteid, anneedemande, anneeencours, idusage,
         idculture, surface, volumedemandeannuel) values (920060, 920001, 920001, 920004, 2023, false, 7, 920001, 2, 800)""")
    // The finally block deletes the usage, then the declaration, then the survey, so the shared
    // rows are restored even when the assertion fails.
    try {
      val rows = send(AGRI_UGE_FORECAST_READ, Json.obj("idUge" -> 920001, "year" -> 2023)).as[Seq[JsValue]]
      assertEquals(2, rows.size)
    } finally exec("delete from agri_prel_usages_previ where idusageprevi = 920060", "delete from agri_declarations_pt_prel where enqueteid = 920004",
      "delete from agri_enquetes where id = 920004")
  }

  @Test def readsTheActualUse(): Unit = {
    val rows = send(AGRI_SURVEY_ACTUALUSE_READ, Json.obj("id" -> 920001)).as[Seq[JsValue]]
    assertEquals(1, rows.size)
    assertTrue(rows.head.toString.contains("POMPE-1"))
  }

  /**
   * Point 920050 gets two pumps situated on it and two reservoirs with capacities 100 and 50, all
   * under survey 920003.
   */
  @Test def readsTheActualUseOfAPointWithPumpsAndReservoirs(): Unit = {
    exec("delete from agri_prel_reservoirs where codeinstallation = 920050",
      "insert into agri_enquetes (id, libelle, annee, typeenquete) values (920003, 'Enquete pompes', 2023, 1)",
      "insert into aep_installations (codeinstallation, identifiant, nom, codecommune) values (920050, 'PT-920050', 'Point pompes', '99920')",
      """insert into agri_prel_usages_previ (idusageprevi, codeinstallation, idexploitation, enqueteid, anneedemande, anneeencours, idusage,
         idculture, surface, volumedemandeannuel) values (920050, 920050, 920001, 920003, 2022, true, 7, 920001, 4, 1000)""",
      "insert into mat_divers (id, code, noserie) values (920051, 'POMPE-51', 'S51'), (920052, 'POMPE-52', 'S52')",
      "insert into mat_pompes (id, debitmaxi, debitfonctionnement) values (920051, 10, 8), (920052, 20, 16)",
      "insert into mat_divers_situations (id, codesite, typesite, datesituation) values (920051, 920050, 7, '2020-01-01'), (920052, 920050, 7, '2020-01-01')",
      "insert into agri_prel_reservoirs (codeinstallation, identifiant, capacite) values (920050, 'RE-1', 100), (920050, 'RE-2', 50)")
    val rows = send(AGRI_SURVEY_ACTUALUSE_READ, Json.obj("id" -> 920003)).as[Seq[JsValue]]
    assertEquals(1, rows.size)
    // The expected capacity 150 is the sum 100 + 50 of the two reservoirs, compared with zero
    // tolerance.
    assertEquals(150, (rows.head \ "capacity").as[Double], 0)
    // The pump codes arrive as one string joined by ", " in no fixed order, so they are split and
    // sorted before comparing.
    assertEquals(Seq("POMPE-51", "POMPE-52"), (rows.head \ "pumps").as[String].split(", ").sorted.toSeq)
  }

  @Test def readsTheActualConsumptionOfTheMeters(): Unit = {
    // The whole reply is turned into text and also passed as the assertion message, so a failure
    // shows what came back.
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
    // Two exploitations are checked for year 2023, and only 920009 is reported as having no
    // declaration in survey 920001.
    val warnings = send(AGRI_SURVEY_DECLARATIONS_CONTROL, Json.obj("idSurvey" -> 920001, "idExploitations" -> Seq(920001, 920009), "year" -> 2023))
    assertEquals(Seq(920009L), ids(warnings, "idExploitation"))
  }

  @Test def updatesTheSurveyParameters(): Unit = {
    val params = Json.arr(Json.obj("parameter" -> "usagesInNotification", "value" -> "7"))
    // The same parameters are sent twice and both calls report one updated row. Because scalarOf
    // requires exactly one row, the read afterwards also checks that the second call did not add a
    // second row for the parameter.
    assertEquals(1, (send(AGRI_SURVEY_PARAMS_UPDATE, Json.obj("user" -> "agri", "id" -> 920001, "params" -> params)) \ "update").as[Int])
    assertEquals(1, (send(AGRI_SURVEY_PARAMS_UPDATE, Json.obj("user" -> "agri", "id" -> 920001, "params" -> params)) \ "update").as[Int])
    assertEquals("7", scalarOf[String]("select valeur from agri_enquetes_parametres where idenquete = 920001 and parametre = 'usagesInNotification'"))
  }

  @Test def summarizesTheSurveysWithTheirDeclarations(): Unit = {
    val survey = send(AGRI_SURVEY_SUMMARY, Json.obj()).as[Seq[JsValue]].find(s => (s \ "idSurvey").as[Long] == 920001).get
    assertEquals(Seq(920001L), (survey \ "link_declarations").as[Seq[Long]])
  }

  @Test def readsTheVolumesOfTheManagementUnits(): Unit = {
    // The attributed volumes take a single date, while the consumed volumes below take a date and
    // an endDate. A consumed request without an endDate gets a 400 error.
    val attributed = send(AGRI_SURVEYS_VOLUMES_YEAR_READ, Json.obj("type" -> "attributed", "date" -> millis("2023-03-01")))
      .as[Seq[JsValue]].find(r => (r \ "idSubUge").asOpt[String].contains("SUGE-920002")).get
    assertEquals(4000.0, (attributed \ "volume").as[Double], 0.001)
    val consumed = send(AGRI_SURVEYS_VOLUMES_YEAR_READ, Json.obj("type" -> "consumed", "date" -> millis("2022-01-01"), "endDate" -> millis("2022-12-31")))
      .as[Seq[JsValue]].filter(r => (r \ "idSubUge").asOpt[String].contains("SUGE-920002"))
    // distinct collapses the matching rows to their volumes, so this checks that every row for
    // SUGE-920002 has volume 200 and that at least one exists.
    assertEquals(Seq(200.0), consumed.map(r => (r \ "volume").as[Double]).distinct)
    assertEquals(400, (send(AGRI_SURVEYS_VOLUMES_YEAR_READ, Json.obj("type" -> "consumed", "date" -> millis("2022-01-01"))) \ "error").as[Int])
  }

  @Test def readsTheVolumesOfAnUgeByPointUsageSamplerAndCity(): Unit = {
    // params.volumesShow picks which volumes are computed; here "consumed" fills pointsVolumes and
    // citiesVolumes.
    val reply = send(AGRI_UGE_VOLUMES_YEAR_ALL_READ, Json.obj("id" -> 920002, "date" -> millis("2022-01-01"),
      "endDate" -> millis("2022-12-31"), "params" -> Json.obj("volumesShow" -> "consumed")))
    val point = (reply \ "pointsVolumes").as[Seq[JsValue]].head
    assertEquals(200.0, (point \ "consumedVolumes").as[Double], 0.001)
    assertEquals(1, (reply \ "citiesVolumes").as[Seq[JsValue]].size)
  }

  @Test def readsTheIrrigationEfficiencyOfAnUgeWithoutStations(): Unit = {
    val reply = send(AGRI_UGE_VOLUMES_YEAR_ALL_READ, Json.obj("id" -> 920002, "date" -> millis("2022-01-01"),
      "endDate" -> millis("2022-12-31"), "params" -> Json.obj("volumesShow" -> "irrigEfficiency")))
    // Even with no stations linked to the UGE, each series still has 52 entries.
    assertEquals(52, (reply \ "irrigDatas" \ "percentNeedCoveredByIrrigation").as[Seq[JsValue]].size)
    assertEquals(52, (reply \ "irrigDatas" \ "allowedVolume").as[Seq[JsValue]].size)
  }

  @Test def readsTheIrrigationEfficiencyOfAnUgeWithAStationWithoutCoefficient(): Unit = {
    // The same tension condition is used to clear leftover rows before the insert and again in the
    // finally block.
    val tension = "typeobjet = 'GLOBAL' and typemesure = 'RSEAU_CHRONO_TENSION' and datemesure = '2022-03-09'"
    // Station 920070 is linked to UGE 920003 and given three readings on 2022-03-09 (12, 4 and
    // 15), plus a tension row whose value is left empty.
    exec("delete from aep_uge_stations where codeuge = 920003", "delete from chroniques_pluvio where codepluviometre = 920070",
      s"delete from mesures_generiques where $tension",
      "insert into aep_uge_stations (codeuge, typestation, idstation, reel, previ) values (920003, 4, 920070, true, false)",
      "insert into chroniques_pluvio (codepluviometre, typeid, datemesure, valeur) values (920070, 1, '2022-03-09', 12), " +
        "(920070, 3, '2022-03-09', 4), (920070, 5, '2022-03-09', 15)",
      // a week whose tension measures have no value
      "insert into mesures_generiques (typeobjet, idobjet, typemesure, datemesure) values ('GLOBAL', 0, 'RSEAU_CHRONO_TENSION', '2022-03-09')")
    try {
      val irrig = send(AGRI_UGE_VOLUMES_YEAR_ALL_READ, Json.obj("id" -> 920003, "date" -> millis("2022-01-01"),
        "endDate" -> millis("2022-12-31"), "params" -> Json.obj("volumesShow" -> "irrigEfficiency"))) \ "irrigDatas"
      // Finds the entry of week 10, the week containing 2022-03-09, and returns its value. It
      // gives None when the week has no entry or the entry has no value.
      def week10(series: String) = (irrig \ series).as[Seq[JsValue]].find(d => (d \ "week").as[Int] == 10).flatMap(d => (d \ "value").asOpt[Double])
      // The expected list pairs rain 12, ETP 4 and temperature 15 with the readings above. The
      // tension row without a value yields None.
      assertEquals(Seq(Some(12.0), Some(4.0), Some(15.0), None), Seq("rainDatas", "etpDatas", "tempDatas", "chronotension").map(week10))
    } finally exec(s"delete from mesures_generiques where $tension")
  }

  @Test def recalculatesTheRequestedVolumes(): Unit = {
    // Usage 920040 is inserted with surface 2 and no requested volume, and the recalculation
    // stores 1200 for it.
    exec("delete from agri_prel_usages_previ where idusageprevi = 920040",
      """insert into agri_prel_usages_previ (idusageprevi, codeinstallation, idexploitation, enqueteid, anneedemande, idusage, idculture, surface)
         values (920040, 920001, 920009, 920040, 2023, 7, 920001, 2)""")
    assertEquals(1, (send(AGRI_SURVEY_RECALCULATE_VOLUMES, Json.obj("id" -> 920040)) \ "update").as[Int])
    assertEquals(1200.0, scalarOf[Double]("select volumedemandeannuel from agri_prel_usages_previ where idusageprevi = 920040"), 0.001)
  }

  @Test def validatesTheAuthorizedVolumes(): Unit = {
    // An attributed volume of 700 is set up. Validation copies it into volumeautorise and stores
    // the sending user as loginautorisation.
    exec("delete from agri_prel_volumes where idenquete = 920050",
      "insert into agri_prel_volumes (codeinstallation, idexploitation, idenquete, idusageprevi, volumeattribue) values (920001, 920009, 920050, 920050, 700)")
    assertEquals(1, (send(AGRI_SURVEY_VALIDATE_VOLUMES, Json.obj("id" -> 920050, "user" -> "agri")) \ "update").as[Int])
    assertEquals(700.0, scalarOf[Double]("select volumeautorise from agri_prel_volumes where idenquete = 920050"), 0.001)
    assertEquals("agri", scalarOf[String]("select loginautorisation from agri_prel_volumes where idenquete = 920050"))
  }
}
