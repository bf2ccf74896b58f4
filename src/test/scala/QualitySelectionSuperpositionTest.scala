/*
 * Tests the saved superpositions of the quality service, each one a user's named set of stations
 * and parameters, through create, read, per-user list, update and delete requests sent with send.
 * twoSuperpositions gives every test a fresh user with two superpositions and returns the objects
 * it sent, each with its new id added. The tests then expect the service to return exactly those
 * objects, field for field and in creation order.
 */
import QualityAnalysisTestData.{send, unique}
import fr.belrabex.rabbitmq.api.constant.QualityRouting
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, Json}

class QualitySelectionSuperpositionTest {

  /** Two superpositions of a new user; returns the user and them, with their ids. */
  def twoSuperpositions(): (String, JsObject, JsObject) = {
    // unique makes the user new, so the per-user lists in the tests hold only the two
    // superpositions made here.
    val user = "user" + unique
    val first = Json.obj("user" -> user, "name" -> "Nitrates", "stations" -> Seq(1.0, 2.0), "parameters" -> Seq("1340"))
    val second = Json.obj("user" -> user, "name" -> "Pesticides", "stations" -> Seq(3.0), "parameters" -> Seq("1107", "1108"))
    // A create reply carries only the id, which is then added to the sent object to form what
    // later reads should return.
    val firstId = (send(QualityRouting.QUALITOMETER_SUPERPOSITION_CREATE, first) \ "id").as[Int]
    val secondId = (send(QualityRouting.QUALITOMETER_SUPERPOSITION_CREATE, second) \ "id").as[Int]
    (user, first + ("id" -> Json.toJson(firstId)), second + ("id" -> Json.toJson(secondId)))
  }

  @Test def createSuperpositionKeepsItUnderANewId(): Unit = {
    val (_, first, second) = twoSuperpositions()
    assertNotEquals(first \ "id", second \ "id")
    // A read by id returns the object exactly as sent plus its id, so no field is dropped or
    // renamed.
    assertEquals(second, send(QualityRouting.QUALITOMETER_SUPERPOSITION_READ, Json.obj("id" -> (second \ "id").as[Int])))
    // A superposition without a user is refused with 400.
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.QUALITOMETER_SUPERPOSITION_CREATE, Json.obj("name" -> "No user")))
  }

  @Test def superpositionsOfAUserAreHisOnly(): Unit = {
    val (user, first, second) = twoSuperpositions()
    // Another user's superpositions must not show up in the first user's list.
    twoSuperpositions()
    assertEquals(Json.arr(first, second), send(QualityRouting.QUALITOMETER_SUPERPOSITION_BY_USER_ALL_READ, Json.obj("user" -> user)))
  }

  @Test def superpositionReadOfAMissingIdIsNotFound(): Unit = {
    val (_, _, second) = twoSuperpositions()
    // An id 1000 past the last one made is taken to be unused.
    assertEquals(Json.obj("error" -> 404), send(QualityRouting.QUALITOMETER_SUPERPOSITION_READ, Json.obj("id" -> ((second \ "id").as[Int] + 1000))))
  }

  @Test def updateSuperpositionChangesItsNameAndContent(): Unit = {
    val (user, first, second) = twoSuperpositions()
    // ++ overwrites the name, stations and parameters and keeps the user and id.
    val changed = second ++ Json.obj("name" -> "Pesticides 2", "stations" -> Seq(3.0, 4.0), "parameters" -> Seq("1107"))
    assertEquals(Json.obj("update" -> 1), send(QualityRouting.QUALITOMETER_SUPERPOSITION_UPDATE, changed))
    // The list shows the changed version in place, still after the first.
    assertEquals(Json.arr(first, changed), send(QualityRouting.QUALITOMETER_SUPERPOSITION_BY_USER_ALL_READ, Json.obj("user" -> user)))
  }

  @Test def deleteSuperpositionRemovesIt(): Unit = {
    val (user, first, second) = twoSuperpositions()
    assertEquals(Json.obj("delete" -> 1), send(QualityRouting.QUALITOMETER_SUPERPOSITION_DELETE, Json.obj("id" -> (first \ "id").as[Int])))
    assertEquals(Json.arr(second), send(QualityRouting.QUALITOMETER_SUPERPOSITION_BY_USER_ALL_READ, Json.obj("user" -> user)))
    // A delete without an id is refused with 400.
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.QUALITOMETER_SUPERPOSITION_DELETE, Json.obj("user" -> user)))
  }
}
