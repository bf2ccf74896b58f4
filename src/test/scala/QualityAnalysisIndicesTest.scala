/*
 * Exercises the create, read, update, delete and search routing keys for operation indices. Each
 * test starts from a new qualitometer with two indices on operation 1.
 */
import QualityAnalysisTestData._
import fr.belrabex.rabbitmq.api.constant.QualityRouting
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsArray, JsValue, Json}

class QualityAnalysisIndicesTest {

  /** A qualitometer with an operation (number 1) and two indices: parameter 5910 (14) and 7613 (0.8). */
  def operationWithIndices(): Int = {
    val id = qualitometer("SI" + unique)
    operationWithSample(id, 1, new DateTime(2022, 6, 15, 0, 0))
    // The reply counts both inserted indices; the second one carries no unit.
    assertEquals(Json.obj("insert" -> 2), send(QualityRouting.OPERATION_INDICES_CREATE, Json.arr(
      Json.obj("qualitometer" -> id, "operation" -> 1, "parameter" -> 5910, "result" -> 14, "unit" -> 1),
      Json.obj("qualitometer" -> id, "operation" -> 1, "parameter" -> 7613, "result" -> 0.8))))
    id
  }

  /**
   * Reads the indices of operation 1 only, as (parameter, result) pairs with numbers read as
   * Double.
   */
  def read(id: Int): Seq[(Double, Double)] = send(QualityRouting.OPERATION_INDICES_READ, Json.obj("qualitometer" -> id, "id" -> 1))
    .as[Seq[JsValue]].map(i => ((i \ "parameter").as[Double], (i \ "result").as[Double]))

  @Test def createIndicesWritesTheIndicesOfTheOperation(): Unit = {
    val id = operationWithIndices()
    assertEquals(Seq(5910.0 -> 14.0, 7613.0 -> 0.8), read(id))
  }

  @Test def getIndicesGivesTheIndicesOfTheOperationOnly(): Unit = {
    val id = operationWithIndices()
    // An index on a second operation must not appear in the read of operation 1; the reply to this
    // create is not checked.
    operationWithSample(id, 2, new DateTime(2023, 6, 15, 0, 0))
    send(QualityRouting.OPERATION_INDICES_CREATE, Json.arr(Json.obj("qualitometer" -> id, "operation" -> 2, "parameter" -> 5910, "result" -> 9)))
    assertEquals(Seq(5910.0 -> 14.0, 7613.0 -> 0.8), read(id))
    // Without `id` the read is error 400.
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.OPERATION_INDICES_READ, Json.obj("qualitometer" -> id)))
  }

  @Test def updateIndicesChangesTheIndexOfTheParameter(): Unit = {
    val id = operationWithIndices()
    // The index is matched by qualitometer, operation and parameter, and one row changes.
    assertEquals(Json.obj("update" -> 1), send(QualityRouting.OPERATION_INDICES_UPDATE, Json.arr(
      Json.obj("qualitometer" -> id, "operation" -> 1, "parameter" -> 5910, "result" -> 16))))
    assertEquals(Seq(5910.0 -> 16.0, 7613.0 -> 0.8), read(id))
  }

  @Test def deleteIndicesRemovesTheIndexOfTheParameter(): Unit = {
    val id = operationWithIndices()
    assertEquals(Json.obj("delete" -> 1), send(QualityRouting.OPERATION_INDICES_DELETE, Json.arr(
      Json.obj("qualitometer" -> id, "operation" -> 1, "parameter" -> 7613))))
    assertEquals(Seq(5910.0 -> 14.0), read(id))
    // An object instead of an array is refused with error 400.
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.OPERATION_INDICES_DELETE, Json.obj("qualitometer" -> id)))
  }

  @Test def searchIndicesGivesTheIndicesOfTheParameterWithTheirOperation(): Unit = {
    val (first, second) = (operationWithIndices(), operationWithIndices())
    // Both stations were built the same way, so each has 7613 at 0.8 on operation 1.
    val found = send(QualityRouting.SEARCH_INDICES, Json.obj("stations" -> Seq(first, second), "parameter" -> 7613))
      .as[JsArray].value
    // Results follow the order of the stations sent.
    assertEquals(Seq(first.toDouble, second.toDouble), found.map(r => (r \ "stationId").as[Double]))
    assertTrue(found.forall(r => (r \ "result").as[Double] == 0.8 && (r \ "operationId").as[Double] == 1))
    // The start date is the operation's date.
    assertEquals(new DateTime(2022, 6, 15, 0, 0).getMillis, millis(found.head \ "startDate"))
  }
}
