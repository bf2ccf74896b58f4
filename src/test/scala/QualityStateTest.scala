/*
 * Exercises the quality service's qualitometer-state messages end to end through the broker. Each
 * test creates its own qualitometer with QualityTestData.createQualitometer and its own state rows
 * with state, then sends create, read, update, delete, replace-all, search and read-all messages
 * and checks the JSON replies. A stored state is matched by qualitometer, state id and start date,
 * which is what update and delete send. Replies carry a row count under "insert", "update" or
 * "delete", or an "error" of 400 when required fields are missing. Ids come from max plus one and
 * codes are random, so a test finds its own rows among those other tests leave.
 */
import anorm._
import fr.belrabex.rabbitmq.api.constant.QualityRouting._
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue, Json}

/** The quality states of the qualitometers, on qualitometers and states made by each test. */
class QualityStateTest {
  import QualityTestData._

  /** A new quality state (etats); returns its id. */
  private def state(name: String, stateType: String): Int = {
    // The id is picked before the insert as the largest codeetat plus one, or 1 on an empty table,
    // so it can be returned without reading the row back.
    val id = nextId("etats", "codeetat")
    update(SQL"insert into etats (codeetat, nom, typeetat) values ($id, $name, $stateType)")
    id
  }

  /**
   * Message body shared by create, update and delete; update adds optional fields such as comment
   * with ++.
   */
  private def qualitometerState(qualitometer: Int, stateId: Int, startDate: String, value: Double): JsObject =
    Json.obj("qualitometer" -> qualitometer, "stateId" -> stateId, "startDate" -> startDate, "value" -> value)

  /**
   * Reads back through the service rather than SQL, so assertions check what the read handler
   * returns; the reply is a JSON array.
   */
  private def states(qualitometer: Int): Seq[JsValue] = send(QUALITOMETER_STATES_READ, Json.obj("id" -> qualitometer)).as[Seq[JsValue]]

  @Test def createAddsAStateToTheQualitometer(): Unit = {
    val (id, _) = createQualitometer()
    val good = state("Good", "ECO")
    assertEquals(1, (send(QUALITOMETER_STATES_CREATE, qualitometerState(id, good, "2020-01-01", 0.8)) \ "insert").as[Int])
    assertEquals(Seq("Good"), states(id).map(s => (s \ "stateName").as[String]))
    // Only the qualitometer is sent, without stateId, startDate or value, so the service refuses
    // it with 400.
    assertEquals(400, (send(QUALITOMETER_STATES_CREATE, Json.obj("qualitometer" -> id)) \ "error").as[Int])
  }

  @Test def readGivesTheStatesOfTheQualitometerByDate(): Unit = {
    val (id, _) = createQualitometer()
    val good = state("Good", "ECO")
    // The later start date is created first, so the order asserted below comes from sorting by
    // start date, not from insertion order.
    send(QUALITOMETER_STATES_CREATE, qualitometerState(id, good, "2021-01-01", 0.7))
    send(QUALITOMETER_STATES_CREATE, qualitometerState(id, good, "2020-01-01", 0.8))
    assertEquals(Seq(0.8, 0.7), states(id).map(s => (s \ "value").as[Double]))
    // An id with no states gives an empty array rather than an error.
    assertEquals(Seq(), states(id + 1000))
    // Without "id" the read is refused with 400.
    assertEquals(400, (send(QUALITOMETER_STATES_READ, Json.obj()) \ "error").as[Int])
  }

  @Test def updateChangesTheStateOfTheStartDate(): Unit = {
    val (id, _) = createQualitometer()
    val good = state("Good", "ECO")
    send(QUALITOMETER_STATES_CREATE, qualitometerState(id, good, "2020-01-01", 0.8))
    // Same qualitometer, state and start date as the created row, so this targets that row; only
    // the value and the added comment differ.
    val changed = qualitometerState(id, good, "2020-01-01", 0.5) ++ Json.obj("comment" -> "revised")
    assertEquals(1, (send(QUALITOMETER_STATES_UPDATE, changed) \ "update").as[Int])
    assertEquals(Seq((0.5, "revised")), states(id).map(s => ((s \ "value").as[Double], (s \ "comment").as[String])))
    // No row has this start date, so the update touches nothing and reports 0 rather than
    // inserting or failing.
    assertEquals(0, (send(QUALITOMETER_STATES_UPDATE, qualitometerState(id, good, "2019-01-01", 0.5)) \ "update").as[Int])
  }

  @Test def deleteRemovesTheStateOfTheStartDate(): Unit = {
    val (id, _) = createQualitometer()
    val good = state("Good", "ECO")
    send(QUALITOMETER_STATES_CREATE, qualitometerState(id, good, "2020-01-01", 0.8))
    send(QUALITOMETER_STATES_CREATE, qualitometerState(id, good, "2021-01-01", 0.7))
    // Only the row with the earlier start date is deleted; the one with value 0.7 must remain.
    assertEquals(1, (send(QUALITOMETER_STATES_DELETE, Json.obj("qualitometer" -> id, "stateId" -> good, "startDate" -> "2020-01-01")) \ "delete").as[Int])
    assertEquals(Seq(0.7), states(id).map(s => (s \ "value").as[Double]))
    assertEquals(400, (send(QUALITOMETER_STATES_DELETE, Json.obj("qualitometer" -> id)) \ "error").as[Int])
  }

  @Test def allUpdateReplacesTheStatesOfTheQualitometer(): Unit = {
    val (id, _) = createQualitometer()
    val good = state("Good", "ECO")
    val bad = state("Bad", "CHEM")
    send(QUALITOMETER_STATES_CREATE, qualitometerState(id, good, "2020-01-01", 0.8))
    val replacing = Seq(qualitometerState(id, bad, "2022-01-01", 0.2), qualitometerState(id, good, "2023-01-01", 0.9))
    // The qualitometer goes under "id" and the full new list under "states"; the count is the two
    // rows written.
    assertEquals(2, (send(QUALITOMETER_STATES_ALL_UPDATE, Json.obj("id" -> id, "states" -> replacing)) \ "update").as[Int])
    assertEquals(Seq("Bad", "Good"), states(id).map(s => (s \ "stateName").as[String]))
  }

  @Test def searchGivesTheStatesOfTheStationsOverTheDates(): Unit = {
    val (id, code) = createQualitometer()
    val (other, otherCode) = createQualitometer()
    val good = state("Good", "ECO")
    val bad = state("Bad", "CHEM")
    send(QUALITOMETER_STATES_CREATE, qualitometerState(id, good, "2020-01-01", 0.8))
    send(QUALITOMETER_STATES_CREATE, qualitometerState(id, bad, "2021-06-01", 0.2))
    send(QUALITOMETER_STATES_CREATE, qualitometerState(id, good, "2023-01-01", 0.9))
    send(QUALITOMETER_STATES_CREATE, qualitometerState(other, good, "2021-01-01", 0.6))
    // The search window excludes the first and last states of id, which start before and after it,
    // and keeps its middle state and the other station's state; an empty stateType does not
    // filter. Stations are given by code, not id.
    val found = send(SEARCH_STATES, Json.obj("startDate" -> "2020-06-01", "endDate" -> "2022-01-01", "stateType" -> "",
      "stations" -> Seq(code, otherCode))).as[Seq[JsValue]]
    // Both sides are sorted because the order across stations is not part of the check.
    assertEquals(Seq((id, 0.2), (other, 0.6)).sorted, found.map(s => ((s \ "qualitometer").as[Int], (s \ "value").as[Double])).sorted)
    // With no dates the whole period is searched, and type ECO keeps the two "Good" states and
    // drops the CHEM one.
    val eco = send(SEARCH_STATES, Json.obj("stateType" -> "ECO", "stations" -> Seq(code))).as[Seq[JsValue]]
    assertEquals(Seq(0.8, 0.9), eco.map(s => (s \ "value").as[Double]))
  }

  @Test def allReadGivesTheQualityStates(): Unit = {
    val good = state("Good", "ECO")
    // Other tests' states are in the list too, so the created one is looked up by id.
    val all = send(QUALITY_STATES_ALL_READ, Json.obj()).as[Seq[JsValue]]
    assertEquals(Some("Good"), all.find(s => (s \ "id").as[Int] == good).map(s => (s \ "name").as[String]))
  }
}
