// TestApp lives in the empty package, which named packages cannot see: this test stays in it
import fr.belrabex.daeau.quality.QualityDao
import fr.belrabex.daeau.quality.chronicAnalysis.QualityFilter
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class QualityDaoTest {

  @Test def theOperationsOfTheStationComeWithTheirAnalysesOfTheParameters(): Unit = {
    TestApp.instance[Database].withConnection { c =>
      // Rows are cleared from analyses up to points, then inserted from points down to analyses.
      // Operation 1, in 2021, has producer 12, point 1 and one sample with support '3'. That
      // sample has two analyses, of parameters 1340 and 1301. Operation 2, in 2022, has no
      // producer, point or sample.
      Seq("delete from chroniques_analyses where codequalitometre = 990614",
        "delete from prelevements where codequalitometre = 990614",
        "delete from qualitometres_points_operations where codequalitometre = 990614",
        "delete from qualitometres_points where codequalitometre = 990614",
        "insert into qualitometres_points (codequalitometre, codepoint, identifiant, nom) values (990614, 1, 'P1', 'Pont')",
        "insert into qualitometres_points_operations (codequalitometre, codeoperation, datedebut, codeproducteur, codepoint) values (990614, 1, '2021-05-10 10:00:00', 12, 1)",
        "insert into qualitometres_points_operations (codequalitometre, codeoperation, datedebut) values (990614, 2, '2022-05-10 10:00:00')",
        "insert into prelevements (codequalitometre, numprelevement, codeoperation, codesupportprincipal) values (990614, 1, 1, '3')",
        "insert into chroniques_analyses (codequalitometre, numanalyse, numprelevement, codeoperation, codeparametre, resultat, codelabo) values (990614, 1, 1, 1, '1340', 2.5, 44)",
        "insert into chroniques_analyses (codequalitometre, numanalyse, numprelevement, codeoperation, codeparametre, resultat) values (990614, 2, 1, 1, '1301', 15.0)")
        .foreach(c.createStatement().execute)
    }
    // The end date of 31 Dec 2021 leaves out operation 2. The parameter filter keeps only the 1340
    // analysis of operation 1.
    val operations = TestApp.instance[QualityDao].getPrettyOperations(QualityFilter(Some(Seq(990614)),
      parameters = Some(Seq("1340")), endDate = Some(new DateTime(2021, 12, 31, 0, 0))))
    assertEquals(1, operations.size)
    val operation = operations.head
    // The producer comes back as a Double, so 12 gives Some(12.0). The point code and name are
    // those of the qualitometres_points row that operation 1 names by codepoint.
    assertEquals((Some(12.0), Some("P1"), Some("Pont")), (operation.operation.producer, operation.pointCode, operation.pointName))
    // Each analysis carries its parameter and result, the laboratory code as a Double (44.0) and
    // the principal support of its sample ('3').
    assertEquals(Seq((Some("1340"), Some(2.5), Some(44.0), Some("3"))),
      operation.anaList.map(a => (a.parameter, a.result, a.labo, a.support)))
  }
}
