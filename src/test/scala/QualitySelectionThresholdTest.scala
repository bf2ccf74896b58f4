/*
 * Tests the thresholds of the quality service: thresholds keyed by a code and a type, each holding
 * per-parameter threshold values. Changes go in one THRESHOLD_QUALITY_ALL_UPDATE message, a JSON
 * array of THRESHOLD and PARAMETER_THRESHOLD entries built by change, and the reply counts what
 * was applied, while reads go by code and type. twoThresholds gives each test a code of its own
 * from newThresholdCode, holding a type 1 and a type 2 threshold.
 */
import QualityAnalysisTestData.{newThresholdCode, send}
import fr.belrabex.rabbitmq.api.constant.QualityRouting
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue, Json}

class QualitySelectionThresholdTest {

  /**
   * Read replies are compared to this object as a whole, so a threshold reply holds exactly these
   * three fields.
   */
  def threshold(id: Int, thresholdType: Int, name: String): JsObject =
    Json.obj("id" -> id, "name" -> name, "thresholdType" -> thresholdType)

  /**
   * parameterThreshold is null on THRESHOLD entries; a PARAMETER_THRESHOLD entry names its owner
   * through threshold and carries its values in parameter.
   */
  def change(dataType: String, updateType: String, threshold: JsObject, parameter: Option[JsObject] = None): JsObject =
    Json.obj("dataType" -> dataType, "updateType" -> updateType, "threshold" -> threshold, "parameterThreshold" -> parameter)

  /** A threshold of type 1 and one of type 2 (result thresholds) under the same new code, each with parameters. */
  def twoThresholds(): Int = {
    val id = newThresholdCode()
    val (quality, results) = (threshold(id, 1, "Qualite"), threshold(id, 2, "Resultats"))
    // Two thresholds plus three parameter thresholds give update 5; only the first parameter
    // threshold has a second value and a unit.
    assertEquals(Json.obj("update" -> 5), send(QualityRouting.THRESHOLD_QUALITY_ALL_UPDATE, Json.arr(
      change("THRESHOLD", "INSERT", quality), change("THRESHOLD", "INSERT", results),
      change("PARAMETER_THRESHOLD", "INSERT", quality, Some(Json.obj("parameterCode" -> "1340", "thresholdType" -> 1,
        "threshold1" -> 25, "threshold2" -> 50, "unit" -> "162"))),
      change("PARAMETER_THRESHOLD", "INSERT", quality, Some(Json.obj("parameterCode" -> "1301", "thresholdType" -> 1,
        "threshold1" -> 5))),
      change("PARAMETER_THRESHOLD", "INSERT", results, Some(Json.obj("parameterCode" -> "1340", "thresholdType" -> 2,
        "threshold1" -> 10))))))
    id
  }

  @Test def thresholdReadGivesTheThresholdOfTheCodeAndType(): Unit = {
    val id = twoThresholds()
    // The type can be asked for as a number in text or by the name SEUILS.RESULTATS, which reads
    // the type 2 threshold.
    assertEquals(threshold(id, 2, "Resultats"), send(QualityRouting.THRESHOLD_READ, Json.obj("id" -> id, "thresholdType" -> "SEUILS.RESULTATS")))
    assertEquals(threshold(id, 1, "Qualite"), send(QualityRouting.THRESHOLD_READ, Json.obj("id" -> id, "thresholdType" -> "1")))
    // This code has no type 3, so 404; leaving the type out gives 400 instead.
    assertEquals(Json.obj("error" -> 404), send(QualityRouting.THRESHOLD_READ, Json.obj("id" -> id, "thresholdType" -> "3")))
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.THRESHOLD_READ, Json.obj("id" -> id)))
  }

  @Test def thresholdAllReadGivesEveryThreshold(): Unit = {
    val id = twoThresholds()
    val all = send(QualityRouting.THRESHOLD_ALL_READ, Json.obj()).as[Seq[JsObject]]
    // The list holds the thresholds of every code, so only membership is checked.
    assertTrue(all.contains(threshold(id, 1, "Qualite")))
    assertTrue(all.contains(threshold(id, 2, "Resultats")))
  }

  @Test def thresholdUpdateRenamesTheThresholdOfTheType(): Unit = {
    val id = twoThresholds()
    // Updates go by code and type, so renaming type 2 leaves the name of type 1 as it was.
    assertEquals(Json.obj("update" -> 1), send(QualityRouting.THRESHOLD_UPDATE, threshold(id, 2, "Resultats 2024")))
    assertEquals(threshold(id, 2, "Resultats 2024"), send(QualityRouting.THRESHOLD_READ, Json.obj("id" -> id, "thresholdType" -> "2")))
    assertEquals(threshold(id, 1, "Qualite"), send(QualityRouting.THRESHOLD_READ, Json.obj("id" -> id, "thresholdType" -> "1")))
  }

  @Test def thresholdQualityReadGivesTheParameterThresholdsOfTheType(): Unit = {
    val id = twoThresholds()
    val found = send(QualityRouting.THRESHOLD_QUALITY_READ, Json.obj("id" -> id, "thresholdType" -> "1")).as[Seq[JsValue]]
    // Parameter 1301 comes back before 1340 although 1340 was inserted first, and its missing
    // threshold2 reads as absent.
    assertEquals(Seq(("1301", 5.0, None), ("1340", 25.0, Some(50.0))), found.map(t =>
      ((t \ "parameterCode").as[String], (t \ "threshold1").as[Double], (t \ "threshold2").asOpt[Double])))
  }

  @Test def thresholdQualityAllUpdateDeletesParameterThresholdsAndThresholds(): Unit = {
    val id = twoThresholds()
    // A PARAMETER_THRESHOLD DELETE names the parameter and type under the threshold's code and
    // removes that one row.
    assertEquals(Json.obj("update" -> 1), send(QualityRouting.THRESHOLD_QUALITY_ALL_UPDATE, Json.arr(change("PARAMETER_THRESHOLD", "DELETE",
      threshold(id, 1, "Qualite"), Some(Json.obj("parameterCode" -> "1301", "thresholdType" -> 1, "threshold1" -> 5))))))
    assertEquals(Seq("1340"), send(QualityRouting.THRESHOLD_QUALITY_READ, Json.obj("id" -> id, "thresholdType" -> "1"))
      .as[Seq[JsValue]].map(t => (t \ "parameterCode").as[String]))
    // the threshold goes with its parameter threshold
    assertEquals(Json.obj("update" -> 2), send(QualityRouting.THRESHOLD_QUALITY_ALL_UPDATE, Json.arr(change("THRESHOLD", "DELETE", threshold(id, 2, "")))))
    // The type 2 threshold is gone, even though the delete message left its name empty.
    assertEquals(Json.obj("error" -> 404), send(QualityRouting.THRESHOLD_READ, Json.obj("id" -> id, "thresholdType" -> "2")))
    // An entry without updateType or threshold is refused with 400.
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.THRESHOLD_QUALITY_ALL_UPDATE, Json.arr(Json.obj("dataType" -> "THRESHOLD"))))
  }
}
