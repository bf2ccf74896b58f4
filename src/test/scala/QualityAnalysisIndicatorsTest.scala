/*
 * Checks two quality reads over new qualitometers: the latest result of each parameter at one
 * station, and which of the listed stations have analyses of the given parameters.
 */
import QualityAnalysisTestData._
import fr.belrabex.rabbitmq.api.constant.QualityRouting
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

class QualityAnalysisIndicatorsTest {

  @Test def indicatorsResultsGiveTheLastResultOfEachParameterAtTheStation(): Unit = {
    val (codeA, codeB) = ("IA" + unique, "IB" + unique)
    val (a, b) = (qualitometer(codeA), qualitometer(codeB))
    operationWithSample(a, 1, new DateTime(2020, 1, 10, 0, 0))
    operationWithSample(a, 2, new DateTime(2021, 1, 10, 0, 0))
    insertAnalyses(codeA, analysis(a, 1, "1340", 10), analysis(a, 2, "1340", 20), analysis(a, 1, "1301", 5))
    // the other station's sample 1 is later than every sample of the first one
    operationWithSample(b, 1, new DateTime(2024, 1, 10, 0, 0))
    insertAnalyses(codeB, analysis(b, 1, "1340", 99))

    // Parameters are sent as numbers, while the analyses store them as strings.
    val results = send(QualityRouting.STATION_QUALITY_INDICATORS_RESULTS, Json.obj(
      "id" -> a, "code" -> codeA, "parameters" -> Seq(1340, 1301))).as[Seq[JsValue]]

    // For 1340, sample 2 is later and gives 20; 1301 has only sample 1 and gives 5; station b's
    // later 99 is ignored.
    assertEquals(Seq(("1340", 20.0, new DateTime(2021, 1, 10, 0, 0).getMillis), ("1301", 5.0, new DateTime(2020, 1, 10, 0, 0).getMillis)),
      results.map(r => ((r \ "parameter").as[String], (r \ "result").as[Double], millis(r \ "date"))))
    // Without `code` and `parameters` the reply is error 400.
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.STATION_QUALITY_INDICATORS_RESULTS, Json.obj("id" -> a)))
  }

  @Test def stationsByParameterGiveTheStationsThatHaveAnalysesOfTheParameters(): Unit = {
    val (codeA, codeB) = ("BSS_" + unique, "PB" + unique)
    val (a, b) = (qualitometer(codeA), qualitometer(codeB))
    operationWithSample(a, 1, new DateTime(2020, 1, 10, 0, 0))
    operationWithSample(b, 1, new DateTime(2020, 1, 10, 0, 0))
    insertAnalyses(codeA, analysis(a, 1, "1340", 10))
    insertAnalyses(codeB, analysis(b, 1, "1301", 5))

    val ids = send(QualityRouting.STATION_QUALITOMETER_BY_PARAMETER, Json.obj(
      "parameters" -> Seq("1340"), "qualitometers" -> Seq(a, b))).as[Seq[Double]]

    // Only a has a 1340 analysis; ids come back as JSON numbers, read here as Double.
    assertEquals(Seq(a.toDouble), ids)
  }
}
