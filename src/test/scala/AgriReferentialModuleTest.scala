/*
 * Checks the referential routes through RabbitMQ against setUp's rows and the rows each test adds.
 * The routes cover events, services and their situations, water turns with their slots, and
 * restriction levels. Each test sends a message with send and checks the JSON reply, then often
 * reads the table itself with strings. Because strings reads each first column as text, those
 * queries cast numbers to text or join values with ||. Helpers such as turns, restrictions and
 * serviceOfExploitation delete and reinsert their rows, so a test gets the same data whatever ran
 * before it.
 */
import AgriModuleTestData._
import anorm._
import fr.belrabex.rabbitmq.api.constant.AgriRouting._
import org.junit.Assert._
import org.junit.{Before, Test}
import play.api.libs.json._

/** The routes of ReferentialModuleController, sent through RabbitMQ on the rows of AgriModuleTestData. */
class AgriReferentialModuleTest {
  /**
   * Runs setUp, which acts only once per JVM, and gets the controller from the test app before any
   * message is sent.
   */
  @Before def serve(): Unit = {
    setUp
    TestApp.instance[ReferentialModuleController]
  }

  private def strings(sql: String): Seq[String] = db.withConnection { implicit c => SQL(sql).as(SqlParser.scalar[String].*) }

  /**
   * An event of exploitation 920001 with the given comment; the tests send it inside an array.
   */
  private def exploitationEvent(comment: String) = Json.obj("idExploitation" -> 920001, "comment" -> comment)

  @Test def readsTheIrrigationModes(): Unit = {
    exec("insert into agri_usages_modes_irrigation (id, libelle) values (920001, 'Goutte a goutte')")
    // The reply renames libelle to name. contains is used because modes outside the test range may
    // also be listed.
    assertTrue(send(AGRI_MODES_IRRIGATION, Json.obj()).as[Seq[JsValue]].contains(Json.obj("id" -> 920001, "name" -> "Goutte a goutte")))
  }

  @Test def computesTheRealVolumeOfAPoint(): Unit = {
    val period = Json.obj("id" -> 920001, "startDate" -> millis("2022-01-01"), "endDate" -> millis("2022-12-31"))
    // The expected 200 rests on meter 920002's readings for 2022 and its coefficient 2 from setUp.
    // An unknown point gives null, and a message without dates fails validation with 400.
    assertEquals(JsNumber(200), send(AGRI_POINT_CALC_VOLUME_REAL_READ, period))
    assertEquals(JsNull, send(AGRI_POINT_CALC_VOLUME_REAL_READ, period + ("id" -> JsNumber(920999))))
    assertEquals(400, (send(AGRI_POINT_CALC_VOLUME_REAL_READ, Json.obj("id" -> 920001)) \ "error").as[Int])
  }

  @Test def readsAllExploitationsEvents(): Unit = {
    send(AGRI_EVENTS_EXPLOITATION_CREATE, Json.arr(exploitationEvent("tous")))
    // Uses exists rather than equality because the list also holds other exploitations' events.
    assertTrue(send(AGRI_EVENTS_EXPLOITATIONS_ALL_READ, Json.obj()).as[Seq[JsValue]].exists(e => (e \ "comment").asOpt[String].contains("tous")))
  }

  @Test def readsTheEventsOfAnExploitation(): Unit = {
    send(AGRI_EVENTS_EXPLOITATION_CREATE, Json.arr(exploitationEvent("un")))
    // This route takes a bare exploitation number as its message; an object carrying the id gets
    // 400.
    val events = send(AGRI_EVENTS_EXPLOITATION_READ, JsNumber(920001)).as[Seq[JsValue]]
    assertTrue(events.nonEmpty)
    assertTrue(events.forall(e => (e \ "idExploitation").as[Long] == 920001))
    assertEquals(400, (send(AGRI_EVENTS_EXPLOITATION_READ, Json.obj("id" -> 920001)) \ "error").as[Int])
  }

  @Test def createsExploitationEventsNumberedFromOne(): Unit = {
    // Clearing exploitation 920009's events first makes the two new ones get the numbers 1 and 2.
    exec("delete from evenements_agri_exploitations where codeexploitation = 920009")
    val events = Json.arr(Json.obj("idExploitation" -> 920009, "comment" -> "a"), Json.obj("idExploitation" -> 920009, "comment" -> "b"))
    assertEquals(2, (send(AGRI_EVENTS_EXPLOITATION_CREATE, events) \ "insert").as[Int])
    assertEquals(Seq("1", "2"), strings("select numero::text from evenements_agri_exploitations where codeexploitation = 920009 order by numero"))
  }

  @Test def readsAllSurveysEvents(): Unit = {
    send(AGRI_EVENTS_SURVEY_CREATE, Json.arr(Json.obj("idSurvey" -> 920001, "comment" -> "tous")))
    assertTrue(send(AGRI_EVENTS_SURVEYS_ALL_READ, Json.obj()).as[Seq[JsValue]].exists(e => (e \ "comment").asOpt[String].contains("tous")))
  }

  @Test def readsTheEventsOfASurvey(): Unit = {
    send(AGRI_EVENTS_SURVEY_CREATE, Json.arr(Json.obj("idSurvey" -> 920001, "comment" -> "un")))
    // Like the exploitation events, a survey's events are read from a bare number.
    val events = send(AGRI_EVENTS_SURVEY_READ, JsNumber(920001)).as[Seq[JsValue]]
    assertTrue(events.nonEmpty)
    assertTrue(events.forall(e => (e \ "idSurvey").as[Long] == 920001))
  }

  @Test def createsSurveyEventsNumberedFromOne(): Unit = {
    exec("delete from evenements_agri_enquetes where idenquete = 920002")
    assertEquals(1, (send(AGRI_EVENTS_SURVEY_CREATE, Json.arr(Json.obj("idSurvey" -> 920002, "comment" -> "premier"))) \ "insert").as[Int])
    assertEquals(Seq("1"), strings("select numero::text from evenements_agri_enquetes where idenquete = 920002"))
    // A single object instead of an array fails with 400.
    assertEquals(400, (send(AGRI_EVENTS_SURVEY_CREATE, Json.obj("idSurvey" -> 920002)) \ "error").as[Int])
  }

  @Test def readsTheServices(): Unit = {
    exec("delete from agri_compta_services where idservice = 920001", "insert into agri_compta_services (idservice, codeproduit) values (920001, 'P1')")
    // codeproduit is returned as productCode, and the id as idService.
    assertTrue(send(AGRI_SERVICES_ALL_READ, Json.obj()).as[Seq[JsValue]].contains(Json.obj("idService" -> 920001, "productCode" -> "P1")))
  }

  @Test def updatesAService(): Unit = {
    exec("delete from agri_compta_services where idservice = 920002", "insert into agri_compta_services (idservice, codeproduit) values (920002, 'P1')")
    val message = Json.obj("user" -> "agri", "id" -> 920002, "service" -> Json.obj("idService" -> 920002, "productCode" -> "P2"))
    assertEquals(1, (send(AGRI_SERVICE_UPDATE, message) \ "update").as[Int])
    // The update also writes the sending user into loginmaj.
    assertEquals(Seq("P2 agri"), strings("select codeproduit || ' ' || loginmaj from agri_compta_services where idservice = 920002"))
  }

  @Test def deletesAService(): Unit = {
    exec("delete from agri_compta_services where idservice = 920003", "insert into agri_compta_services (idservice, codeproduit) values (920003, 'P3')")
    assertEquals(1, (send(AGRI_SERVICE_DELETE, Json.obj("id" -> 920003)) \ "delete").as[Int])
    // Deleting the same id again is not an error: the reply counts 0 rows.
    assertEquals(0, (send(AGRI_SERVICE_DELETE, Json.obj("id" -> 920003)) \ "delete").as[Int])
  }

  /**
   * Midnight of 2023-06-01 in the default zone, as epoch milliseconds.
   */
  private val situationDate = millis("2023-06-01")

  private def serviceOfExploitation(): Unit =
    // Links exploitation 920001 to service 920004, the link both situation tests need.
    exec("delete from agri_exploitations_compta where codeexploitation = 920001",
      "insert into agri_exploitations_compta (codeexploitation, idservice) values (920001, 920004)")

  @Test def readsTheServiceSituations(): Unit = {
    serviceOfExploitation()
    exec("delete from agri_exploitations_compta_variables where codeexploitation = 920001",
      "insert into agri_exploitations_compta_variables (codeexploitation, idservice, datecalcul, quantite) values (920001, 920004, '2023-06-01', 12)")
    val situations = send(AGRI_SERVICE_SITUATION_READ, Json.obj("ids" -> Seq(920001), "calculationDate" -> situationDate)).as[Seq[JsValue]]
    // The one stored variable row of 920001 is read back with its quantity of 12.
    assertEquals(Seq(12.0), situations.map(s => (s \ "quantity").as[Double]))
  }

  @Test def calculatesTheServiceSituationsFromTheAuthorizedVolumes(): Unit = {
    serviceOfExploitation()
    val params = Json.obj("ids" -> Seq(920001), "calculationDate" -> situationDate)
    assertEquals(1, (send(AGRI_SERVICE_SITUATION_CALCULATE, params) \ "update").as[Int])
    // A second calculation still reports 1 and leaves one row, so it replaces the quantity rather
    // than adding a row. The 3500 matches the authorized volume of usage 920001 in setUp.
    assertEquals(1, (send(AGRI_SERVICE_SITUATION_CALCULATE, params) \ "update").as[Int])
    assertEquals(Seq("3500"), strings("select quantite::text from agri_exploitations_compta_variables where codeexploitation = 920001"))
  }

  /**
   * Slot 920001 for 2023, and two turns of exploitation 920001 on pump 920001 with days 12/21 and
   * 11/22, replacing any turns left by an earlier test.
   */
  private def turns(): Unit = exec(
    "delete from agri_tour_eau where codeexploitation = 920001",
    "delete from agri_tour_eau_plages where idplage = 920001",
    "insert into agri_tour_eau_plages (idplage, annee, plages) values (920001, 2023, '8-12/14-18')",
    """insert into agri_tour_eau (id, codeexploitation, codeinstallation, idmateriel, jour1, jour2, idplage, annee) values
       (920001, 920001, 920001, 920001, '12', '21', 920001, 2023), (920002, 920001, 920001, 920001, '11', '22', 920001, 2023)""")

  @Test def readsTheWaterTurnsOfAnExploitation(): Unit = {
    turns()
    val rows = send(AGRI_WATER_TURNS_READ, Json.obj("idExploitations" -> Seq(920001), "search" -> "pompe")).as[Seq[JsValue]]
    assertEquals(Seq(920001L, 920002L), rows.map(r => (r \ "id").as[Long]).sorted)
    val byEquipment = Json.obj("idExploitations" -> Seq(920001), "equipments" -> Seq(920001))
    // The equipment filter keeps both turns of pump 920001, and nothing for an unknown equipment.
    assertEquals(2, send(AGRI_WATER_TURNS_READ, byEquipment).as[Seq[JsValue]].size)
    assertEquals(Seq(), send(AGRI_WATER_TURNS_READ, byEquipment + ("equipments" -> Json.arr(920999))).as[Seq[JsValue]])
  }

  @Test def updatesAWaterTurn(): Unit = {
    turns()
    val turn = Json.obj("id" -> 920001, "idExploitation" -> 920001, "idInstallation" -> 920001, "idMat" -> 920001, "day1" -> "22", "idSlot" -> 920001, "year" -> 2023)
    // A single turn is sent, yet the reply counts 2; jour1 then holds the new day, 22.
    assertEquals(2, (send(AGRI_WATER_TURNS_UPDATE, Json.obj("waterTurns" -> Seq(turn))) \ "update").as[Int])
    assertEquals(Seq("22"), strings("select jour1 from agri_tour_eau where id = 920001"))
  }

  @Test def deletesWaterTurnsAndCountsTheRowsDeleted(): Unit = {
    turns()
    // Only rows that exist are counted: 920002 is deleted, 920999 matches nothing, and 920001
    // stays.
    assertEquals(1, (send(AGRI_WATER_TURNS_DELETE, Json.obj("ids" -> Seq(920002, 920999))) \ "delete").as[Int])
    assertEquals(Seq("920001"), strings("select id::text from agri_tour_eau where codeexploitation = 920001"))
  }

  @Test def givesNewWaterTurnsForThePumpsOfTheExploitation(): Unit = {
    turns()
    val rows = send(AGRI_WATER_TURNS_ADD, Json.obj("idExploitations" -> Seq(920001), "idSlot" -> 920001)).as[Seq[JsValue]]
    // Expects one row: installation 920001 with the code of pump 920001.
    assertEquals(Seq((920001L, "POMPE-1")), rows.map(r => ((r \ "idInstallation").as[Long], (r \ "material").as[String])))
  }

  /**
   * Empties the whole restrictions table, not just a test range, then adds Alerte at level 2 and
   * Vigilance at level 1.
   */
  private def restrictions(): Unit = exec("delete from agri_restrictions",
    "insert into agri_restrictions (id, niveau, libelle, couleur) values (1, 2, 'Alerte', 'orange'), (2, 1, 'Vigilance', 'yellow')")

  @Test def readsTheRestrictionsByLevel(): Unit = {
    restrictions()
    // The list comes by level, so Vigilance (level 1) comes before Alerte (level 2).
    assertEquals(Seq("Vigilance", "Alerte"), send(AGRI_WATER_TURNS_RESTRICTIONS_READ, Json.obj()).as[Seq[JsValue]].map(r => (r \ "label").as[String]))
  }

  @Test def readsTheWaterTurnsSlots(): Unit = {
    turns()
    assertTrue(send(AGRI_WATER_TURNS_SLOTS_READ, Json.obj()).as[Seq[JsValue]].contains(Json.obj("id" -> 920001, "year" -> 2023, "slots" -> "8-12/14-18")))
  }

  @Test def swapsTwoRestrictionLevelsInTheWaterTurns(): Unit = {
    restrictions()
    turns()
    val swapped = Json.arr(Json.obj("id" -> 1, "level" -> 1, "label" -> "Alerte"), Json.obj("id" -> 2, "level" -> 2, "label" -> "Vigilance"))
    // Giving Alerte level 1 and Vigilance level 2 swaps the digits 1 and 2 in the turns' days, so
    // 12 becomes 21 and 11 becomes 22. The reply counts 4.
    assertEquals(4, (send(AGRI_WATER_TURNS_RESTRICTIONS_UPDATE, Json.obj("restrictions" -> swapped)) \ "update").as[Int])
    assertEquals(Seq("21 12", "22 11"), strings("select jour1 || ' ' || jour2 from agri_tour_eau where codeexploitation = 920001 order by id"))
    assertEquals(Seq("1 Alerte", "2 Vigilance"), strings("select niveau || ' ' || libelle from agri_restrictions order by niveau"))
  }

  @Test def aNewRestrictionListedFirstTakesANewId(): Unit = {
    restrictions()
    val added = Json.arr(Json.obj("level" -> 3, "label" -> "Crise"), Json.obj("id" -> 1, "level" -> 2, "label" -> "Alerte"),
      Json.obj("id" -> 2, "level" -> 1, "label" -> "Vigilance"))
    // The new Crise entry has no id and is listed first, yet it takes id 3 after the existing 1
    // and 2, which keep their labels. The reply counts 5.
    assertEquals(5, (send(AGRI_WATER_TURNS_RESTRICTIONS_UPDATE, Json.obj("restrictions" -> added)) \ "update").as[Int])
    assertEquals(Seq("1 Alerte", "2 Vigilance", "3 Crise"), strings("select id || ' ' || libelle from agri_restrictions order by id"))
  }
}
