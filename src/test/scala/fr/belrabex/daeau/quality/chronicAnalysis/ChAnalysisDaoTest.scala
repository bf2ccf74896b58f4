// TestApp lives in the empty package, which named packages cannot see: this test stays in it
import fr.belrabex.daeau.quality.chronicAnalysis._

import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class ChAnalysisDaoTest {

  @Test def theProducerFilterReadsTheSampleProducerWithoutADateFilter(): Unit = {
    TestApp.instance[Database].withConnection { c =>
      // The operation's producer is 12, and the principal producer of sample 1 is 77. Analysis 2
      // points to sample 2, which is never inserted.
      Seq("delete from chroniques_analyses where codequalitometre = 990601",
        "delete from prelevements where codequalitometre = 990601",
        "delete from qualitometres_points_operations where codequalitometre = 990601",
        "insert into qualitometres_points_operations (codequalitometre, codeoperation, codeproducteur) values (990601, 1, 12)",
        "insert into prelevements (codequalitometre, numprelevement, codeoperation, datedebut, codeproducteurprincipal) values (990601, 1, 1, '2021-05-10 00:00:00', 77)",
        "insert into chroniques_analyses (codequalitometre, numanalyse, numprelevement, codeoperation, codeparametre, resultat) values (990601, 1, 1, 1, '1340', 2.5)",
        "insert into chroniques_analyses (codequalitometre, numanalyse, numprelevement, codeoperation, codeparametre, resultat) values (990601, 2, 2, 1, '1340', 4.0)")
        .foreach(c.createStatement().execute)
    }
    val dao = TestApp.instance[ChAnalysisDao]
    // The producer filter of 77 finds only analysis 1. So the producer is matched on the sample,
    // not on the operation's 12, and analysis 2 drops out for lack of a sample. Ids come back as
    // Doubles.
    assertEquals(Seq(1.0), dao.getAnalysis(ChAnalysisFilter(stations = Some(Seq(990601)), producer = Some(77))).map(_.id))
    // The light query with a parameter filter and no producer keeps both analyses, even the one
    // whose sample is missing. Sorting by id fixes the order.
    assertEquals(Seq(2.5, 4.0), dao.getAnalysisLight(ChAnalysisFilter(stations = Some(Seq(990601)), parameters = Some(Seq("1340"))))
      .sortBy(_.id).map(_.result.get))
  }
}
