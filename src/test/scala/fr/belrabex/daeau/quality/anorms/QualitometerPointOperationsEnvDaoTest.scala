// TestApp lives in the empty package, which named packages cannot see: this test stays in it
import fr.belrabex.daeau.quality.anorms._

import fr.belrabex.daeau.quality.itf.OldQualitometerPointOperationsEnvDao
import fr.belrabex.daeau.quality.model.EnvironnementalMeasure
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class QualitometerPointOperationsEnvDaoTest {

  @Test def aMeasureIsReplacedOnlyWhenAsked(): Unit = {
    val database = TestApp.instance[Database]
    // Cleared so the first insert meets no existing measure.
    database.withConnection(_.createStatement().execute("delete from qualitometres_points_operations_env where codequalitometre = 990613"))
    val dao = TestApp.instance[OldQualitometerPointOperationsEnvDao]
    val measure = EnvironnementalMeasure(990613, 1, "1301", None, Some(14.0), Some("27"), Some("1"), None)
    assertEquals(1, dao.insert(measure, replaceHisto = false))
    // With the same measure and replaceHisto false, nothing is written and 0 is returned, so 14.0
    // stays.
    assertEquals(0, dao.insert(measure.copy(value = Some(15.0)), replaceHisto = false))
    // With replaceHisto true, the stored measure is overwritten and the count is 1.
    assertEquals(1, dao.insert(measure.copy(value = Some(16.0)), replaceHisto = true))
    val values = database.withConnection { c =>
      val rs = c.createStatement().executeQuery("select resultat from qualitometres_points_operations_env where codequalitometre = 990613")
      // Reads every resultat row for the station. A single 16.0 shows the replace did not add a
      // second row.
      Iterator.continually(rs).takeWhile(_.next()).map(_.getDouble(1)).toList
    }
    assertEquals(List(16.0), values)
  }
}
