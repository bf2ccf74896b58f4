/*
 * Checks that the key figures grow by exactly one qualitometer, two operations and two samples
 * when the test adds them.
 */
import QualityAnalysisTestData._
import fr.belrabex.rabbitmq.api.constant.QualityRouting
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}

class QualityAnalysisKeyFiguresTest {

  /**
   * Turns the list of title/value items into a map keyed by title.
   */
  def keyFigures(): Map[String, Long] = send(QualityRouting.QUALITY_KEYFIGURES, Json.obj())
    .as[Seq[JsValue]].map(f => (f \ "title").as[String] -> (f \ "value").as[Long]).toMap

  @Test def keyFiguresCountTheQualitometersOperationsAndSamples(): Unit = {
    val before = keyFigures()
    val id = qualitometer("KF" + unique)
    operationWithSample(id, 1, new DateTime(2020, 1, 10, 0, 0))
    operationWithSample(id, 2, new DateTime(2020, 2, 10, 0, 0))
    val after = keyFigures()
    // The test compares differences from the earlier read, so rows already present don't matter.
    assertEquals(Map("qualitometers" -> 1L, "operations" -> 2L, "samples" -> 2L),
      after.map { case (title, value) => title -> (value - before(title)) })
  }
}
