// TestApp lives in the empty package, which named packages cannot see: this test stays in it
import fr.belrabex.daeau.piezometry._

import fr.belrabex.daeau.piezometry.itf.PiezometerMeasureDaeau
import fr.belrabex.daeau.piezometry.model.Piezometer
import fr.belrabex.daeau.piezometry.model.threshold.PiezometerThreshold
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class PiezometerMeasureDaeauTest {

  @Test def theSituationGivesTheLastMeasureAndTheThresholdItCrosses(): Unit = {
    TestApp.instance[Database].withConnection { c =>
      // Each run rebuilds pz_t990606, but no table is made for T990607. Each row keeps its day in
      // datecreation and its time of day in heure. Two rows fall on 10 May, 11.5 at 06:00 and 12.0
      // at 09:00, and one falls on 1 May.
      Seq("drop table if exists pz_t990606",
        "create table pz_t990606 (datecreation timestamp, heure timestamp, valeur double precision)",
        "insert into pz_t990606 values ('2021-05-01 00:00:00', '1970-01-01 08:00:00', 8.0)",
        "insert into pz_t990606 values ('2021-05-10 00:00:00', '1970-01-01 06:00:00', 11.5)",
        "insert into pz_t990606 values ('2021-05-10 00:00:00', '1970-01-01 09:00:00', 12.0)")
        .foreach(c.createStatement().execute)
    }
    // The "Alerte" and 3.0 given here are expected back as the situation's threshold and color,
    // with 10.0 below the last measure of 12.0.
    val threshold = PiezometerThreshold(1, "T990606", Some("Alerte"), 10.0, Some(3.0), None, Some("1"),
      None, None, None, None, None, None, None, None, None, None, None, None, None)
    val situations = TestApp.instance[PiezometerMeasureDaeau].getPiezometerMaxMeasuresSituation(
      Seq(Piezometer(990606, "T990606"), Piezometer(990607, "T990607")), new DateTime(2021, 5, 20, 0, 0), 15, Seq(threshold))
    // the piezometer without a table is skipped
    assertEquals(1, situations.size)
    val situation = situations.head
    // 12.0 is the 09:00 measure of 10 May. The 11.5 at 06:00 has the same date, so only the heure
    // column makes 12.0 the last one.
    assertEquals(Some(12.0), situation.measures.value)
    // All three rows of the table are counted, the one from 1 May included.
    assertEquals(3L, situation.measures.allMeasuresCount)
    // maxDate is the day alone, at midnight, not joined with the 09:00 time.
    assertEquals(new DateTime(2021, 5, 10, 0, 0), situation.maxDate)
    assertEquals((Some("Alerte"), Some(3.0)), (situation.threshold, situation.color))
  }
}
