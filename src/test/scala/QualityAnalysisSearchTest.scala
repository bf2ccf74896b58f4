/*
 * Checks the analysis search by parameter over given station codes, and that a request without
 * `user` is error 400.
 */
import QualityAnalysisTestData._
import fr.belrabex.rabbitmq.api.constant.QualityRouting
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsArray, Json}

class QualityAnalysisSearchTest {

  @Test def searchAnalysisFindsTheAnalysesOfTheParameterAtTheStations(): Unit = {
    val (codeA, codeB) = ("SA" + unique, "SB" + unique)
    val (a, b) = (qualitometer(codeA), qualitometer(codeB))
    operationWithSample(a, 1, new DateTime(2020, 3, 1, 0, 0))
    operationWithSample(b, 1, new DateTime(2021, 5, 1, 0, 0))
    insertAnalyses(codeA, analysis(a, 1, "1340", 12.5), analysis(a, 1, "1301", 7))
    insertAnalyses(codeB, analysis(b, 1, "1340", 30), analysis(b, 1, "1301", 8))

    // Stations are named here by code, not by id.
    val found = send(QualityRouting.SEARCH_ANALYSIS, Json.obj(
      "user" -> "admin", "parameter" -> "1340", "stations" -> Seq(codeA, codeB))).as[JsArray].value

    // Only the 1340 analyses come back, one per station, in the order of the codes sent.
    assertEquals(Seq(codeA -> 12.5, codeB -> 30.0),
      found.map(r => ((r \ "qualitometerCode").as[String], (r \ "analysis" \ "result").as[Double])))
    // Each found item nests the analysis, and its parameter must be the one searched for.
    assertTrue(found.forall(r => (r \ "analysis" \ "parameter").as[String] == "1340"))
  }

  @Test def searchAnalysisWithoutUserIsABadRequest(): Unit = {
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.SEARCH_ANALYSIS, Json.obj("parameter" -> "1340")))
  }
}
