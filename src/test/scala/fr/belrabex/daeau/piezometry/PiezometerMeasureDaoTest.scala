// TestApp lives in the empty package, which named packages cannot see: this test stays in it
import fr.belrabex.daeau.piezometry._

import fr.belrabex.daeau.piezometry.domain.input.PiezometerChronicMeasureInput
import fr.belrabex.daeau.piezometry.itf.PiezometerMeasureDao
import _root_.model.piezometer.MeasurementMode
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class PiezometerMeasureDaoTest {

  @Test def deletingTypedMeasuresKeepsTheOtherPiezometers(): Unit = {
    TestApp.instance[Database].withConnection { c =>
      // Both piezometers get a type 5 measure at the same instant. Only 990609 gets a corrected
      // value, 2.7, beside its raw 2.5.
      Seq("delete from chroniques_brutes where codepiezometre in (990608, 990609)",
        "insert into chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure) values (990608, 5, '2021-05-10 08:00:00', 1.5)",
        "insert into chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure, valeurmesurecorrigee) values (990609, 5, '2021-05-10 08:00:00', 2.5, 2.7)")
        .foreach(c.createStatement().execute)
    }
    val dao = TestApp.instance[PiezometerMeasureDao]
    val date = new DateTime(2021, 5, 10, 8, 0)
    // The input names a piezometer, a type and a date. A count of 1 shows that the 990609 row,
    // with the same type and date, is not touched.
    assertEquals(1, dao.deletePiezometerTypedMeasures(Seq(PiezometerChronicMeasureInput(990608, 5, date))))
    // Read back by piezometer and type alone, an empty result confirms the delete.
    assertEquals(Seq(), dao.getPiezometerMeasuresFromType(990608, 5))
    // the corrected value is read when there is one
    assertEquals(Seq(Some(2.7)), dao.getPiezometerMeasuresFromType(990609, 5, Some(date.minusDays(1)), Some(date.plusDays(1))).map(_.value))
  }

  @Test def measurementModesAreStoredForTheirPiezometer(): Unit = {
    // Cleared first so that getByStation returns only the one mode inserted below.
    TestApp.instance[Database].withConnection(_.createStatement().execute("delete from modes_mesures where codepiezometre = 990614"))
    // _root_ makes the name start from the top-level dao package, not from any dao name the
    // wildcard import may bring into scope.
    val modes = TestApp.instance[_root_.dao.itf.MeasurementModeDao]
    // The one mode carries a 2020-01-01 date and the comment "manual", which getByStation is
    // expected to give back.
    modes.insert(990614, Seq(MeasurementMode(None, None, None, None, new DateTime(2020, 1, 1, 0, 0), None, Some("manual"), None)))
    assertEquals(Seq(Some("manual")), modes.getByStation(990614).map(_.comment))
  }
}
