/*
 * Checks that the parameter-calculate routing key writes the derived analysis only for the
 * operation listed in the message, and only once.
 */
import QualityAnalysisTestData._
import anorm._
import dao.itf.AnalysisDao
import fr.belrabex.rabbitmq.api.constant.QualityRouting
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.Json

class QualityAnalysisCalculateTest {

  @Test def calculateWritesTheComputedParameterOfTheSampleOnce(): Unit = {
    // nitrates (code n) give their nitrogen (code c): the result times 0.2259
    val (n, c) = ("N" + unique.take(4), "C" + unique.take(4))
    update(SQL"insert into analyses_parametres (code, nom, calcul, codeparametrecalcule) values ($n, 'Nitrates', '0.2259', $c)")
    update(SQL"insert into analyses_parametres (code, nom) values ($c, 'Azote nitrique')")
    val code = "CP" + unique
    val id = qualitometer(code)
    operationWithSample(id, 1, new DateTime(2020, 1, 10, 0, 0))
    operationWithSample(id, 2, new DateTime(2020, 2, 10, 0, 0))
    // Both samples have a nitrates result, but the message names operation 1 only.
    insertAnalyses(code, analysis(id, 1, n, 40), analysis(id, 2, n, 20))
    val message = Json.obj("user" -> "admin", "operations" -> Json.arr(Json.obj("qualitometer" -> id, "id" -> 1)))

    assertEquals(Json.obj("insert" -> 1), send(QualityRouting.QUALITY_PARAMETER_CALCULATE, message))
    // Sending the same message again inserts nothing, because the derived analysis already exists.
    assertEquals(Json.obj("insert" -> 0), send(QualityRouting.QUALITY_PARAMETER_CALCULATE, message))
    val analyses = TestApp.instance[AnalysisDao]
    // 40 × 0.2259 = 9.036, read back from this station's analyses within 0.0001.
    assertEquals(40 * 0.2259, analyses.getAnalysis(1, c, code).flatMap(_.result).get, 0.0001)
    assertEquals(None, analyses.getAnalysis(2, c, code))
    // Without `operations` the reply is error 400.
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.QUALITY_PARAMETER_CALCULATE, Json.obj("user" -> "admin")))
  }
}
