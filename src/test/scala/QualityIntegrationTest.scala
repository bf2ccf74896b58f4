/*
 * Checks the analysis control list, the conformity and outlier read for an import job's analyses,
 * and the update of an analysis's qualification and status. `twoStations` builds the shared data:
 * three past nitrates results per station and a fourth sample inside the job period. `filter`
 * builds the read request, and its `conformity` flag sets both `conformitySandre` and `outliers`.
 */
import QualityAnalysisTestData._
import anorm._
import fr.belrabex.rabbitmq.api.constant.QualityRouting
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsObject, JsValue, Json}

class QualityIntegrationTest {

  val jobStart = new DateTime(2024, 1, 1, 0, 0)
  val sampleDate = new DateTime(2024, 3, 1, 0, 0)

  /**
   * Two stations with nitrates (1340) in 2020 and a sample on sampleDate: at the first, nitrates of 50 (far above
   * the past ones) and an analysis without unit; at the second, nitrates of 11 and an analysis whose detection limit
   * is above its quantification limit.
   */
  def twoStations(): (String, Int, String, Int) = {
    val (codeA, codeB) = ("CA" + unique, "CB" + unique)
    val (a, b) = (qualitometer(codeA), qualitometer(codeB))
    // Samples 1 to 3 of each station, one per month, before the job period; their nitrates are the
    // past results the outlier check compares against.
    Seq(a, b).foreach(id => (1 to 3).foreach(n => operationWithSample(id, n, new DateTime(2020, n, 1, 0, 0))))
    // Sample 4 is the only one on `sampleDate`, with qualification 1 and status 2.
    operationWithSample(a, 4, sampleDate, Some(1), Some(2))
    operationWithSample(b, 4, sampleDate, Some(1), Some(2))
    insertAnalyses(codeA, analysis(a, 1, "1340", 10), analysis(a, 2, "1340", 11), analysis(a, 3, "1340", 12))
    insertAnalyses(codeA, analysis(a, 4, "1340", 50), analysis(a, 4, "1301", 7).copy(unit = None))
    insertAnalyses(codeB, analysis(b, 1, "1340", 10), analysis(b, 2, "1340", 11), analysis(b, 3, "1340", 12))
    insertAnalyses(codeB, analysis(b, 4, "1340", 11),
      analysis(b, 4, "1301", 7).copy(detectionLimit = Some(5), quantitationLimit = Some(2)))
    (codeA, a, codeB, b)
  }

  def filter(stations: Seq[String], conformity: Boolean, threshold: Option[Int] = None): JsObject =
    Json.obj("user" -> "admin", "filter" -> Json.obj("job" -> "import", "jobStartDate" -> jobStart.getMillis,
      "jobEndDate" -> new DateTime(2024, 12, 31, 0, 0).getMillis, "threshold" -> threshold,
      "conformitySandre" -> conformity, "outliers" -> conformity, "stations" -> stations))

  @Test def controlAllReadListsTheControls(): Unit = {
    // Two control codes starting from the next free one; the read must list both, with their
    // names.
    val code = nextId("analyses_controles", "code")
    update(SQL"insert into analyses_controles (code, nom) values ($code, 'Resultat absent'), (${code + 1}, 'Sans unite')")
    val all = send(QualityRouting.ANALYSIS_CONTROL_ALL_READ, Json.obj()).as[Seq[JsValue]]
    assertTrue(all.contains(Json.obj("code" -> code, "name" -> "Resultat absent")))
    assertTrue(all.contains(Json.obj("code" -> (code + 1), "name" -> "Sans unite")))
  }

  @Test def conformityAllReadGivesTheConformityAndOutliersOfTheJobAnalyses(): Unit = {
    val (codeA, a, codeB, b) = twoStations()
    val threshold = newThresholdCode()
    // Threshold type 1 for 1340 with bounds 0 and 40, so station A's 50 breaks it and B's 11
    // doesn't.
    update(SQL"insert into analyses_seuils_parametres (codeseuil, typeseuil, codeparametre, seuil1, seuil2) values ($threshold, 1, '1340', 0, 40)")

    val result = send(QualityRouting.ANALYSIS_CONFORMITY_ALL_READ, filter(Seq(codeA, codeB), conformity = true, Some(threshold)))
      .as[Seq[JsValue]]

    // One item per station, in the order of the codes sent.
    assertEquals(Seq(codeA, codeB), result.map(r => (r \ "station" \ "code").as[String]))
    val Seq(first, second) = result
    // Only sample 4's two analyses come back for station A.
    assertEquals(Seq((4.0, "1340", 50.0), (4.0, "1301", 7.0)), (first \ "analysis").as[Seq[JsValue]].map(an =>
      ((an \ "numSample").as[Double], (an \ "parameter").as[String], (an \ "result").as[Double])))
    // 4: nitrates above the threshold's 40, 2: no unit, 3: detection limit above quantification limit
    assertEquals(Seq((false, Some(4)), (false, Some(2))), conformity(first))
    assertEquals(Seq((true, None), (false, Some(3))), conformity(second))
    // A's 50 against past results of 10 to 12 is flagged 1.0, while B's 11 gets 0.0; 1301 has no
    // past results and no outlier value.
    assertEquals(Seq((sampleDate.getMillis, "1340", Some(1.0)), (sampleDate.getMillis, "1301", None)), outliers(first))
    assertEquals(Seq((sampleDate.getMillis, "1340", Some(0.0)), (sampleDate.getMillis, "1301", None)), outliers(second))
    // Without `filter` the reply is error 400.
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.ANALYSIS_CONFORMITY_ALL_READ, Json.obj("user" -> "admin")))
  }

  /**
   * Pairs each entry's conform flag with its failed control code, which is `None` when absent.
   */
  def conformity(station: JsValue): Seq[(Boolean, Option[Int])] =
    (station \ "conformity").as[Seq[JsValue]].map(c => ((c \ "conform").as[Boolean], (c \ "control").asOpt[Int]))

  def outliers(station: JsValue): Seq[(Long, String, Option[Double])] =
    (station \ "outliers").as[Seq[JsValue]].map(o => (millis(o \ "date"), (o \ "parameter").as[String], (o \ "outlier").asOpt[Double]))

  @Test def conformityUpdateGivesTheAnalysisItsQualificationAndStatus(): Unit = {
    val (codeA, a, _, _) = twoStations()
    // A `def`, so each use sends a new read and sees the latest data.
    def analyses = (send(QualityRouting.ANALYSIS_CONFORMITY_ALL_READ, filter(Seq(codeA), conformity = false)).as[Seq[JsValue]].head \ "analysis")
      .as[Seq[JsValue]]
    val nitrates = analyses.head
    assertEquals(None, (nitrates \ "qualification").asOpt[String])
    // Identifies the analysis by station, sample and analysis number, as read back; one row
    // changes.
    assertEquals(Json.obj("update" -> 1), send(QualityRouting.ANALYSIS_CONFORMITY_UPDATE, Json.arr(Json.obj("stationId" -> a,
      "numSample" -> 4, "numAnalyse" -> (nitrates \ "numAnalyse").as[Double], "qualification" -> "2", "status" -> "3"))))
    // Only the nitrates analysis changes; the unit-less 1301 analysis keeps no qualification or
    // status.
    assertEquals(Seq((Some("2"), Some("3")), (None, None)), analyses.map(an =>
      ((an \ "qualification").asOpt[String], (an \ "status").asOpt[String])))
    // An object instead of an array is error 400.
    assertEquals(Json.obj("error" -> 400), send(QualityRouting.ANALYSIS_CONFORMITY_UPDATE, Json.obj("stationId" -> a)))
  }
}
