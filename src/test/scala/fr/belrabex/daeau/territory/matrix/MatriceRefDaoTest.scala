// TestApp lives in the empty package, which named packages cannot see: this test stays in it
import fr.belrabex.daeau.territory.matrix._

import fr.belrabex.daeau.territory.matrix.itf.MatriceRefDao
import fr.belrabex.daeau.territory.matrix.model.MatriceRefData
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class MatriceRefDaoTest {

  @Test def anUpsertReplacesTheValueOfTheSameKey(): Unit = {
    TestApp.instance[Database].withConnection(_.createStatement().execute("delete from agri_matrice_ref where cid = 990604"))
    val dao = TestApp.instance[MatriceRefDao]
    // The first call inserts. The second call has the same five key values and a new value, so it
    // updates that row and also reports 1.
    assertEquals(1, dao.insertOrUpdate(MatriceRefData(990604, 64, 1, 2, 3, Some(10.5))))
    assertEquals(1, dao.insertOrUpdate(MatriceRefData(990604, 64, 1, 2, 3, Some(12.0))))
    assertEquals(Some(Some(12.0)), dao.get(990604, 64, 1, 2, 3).map(_.value))
    // After the two upserts only one row exists for 990604.
    assertEquals(1, dao.getByCulture(990604).size)
    // The delete matches on the five key values; its None value does not prevent the match.
    assertEquals(1, dao.delete(MatriceRefData(990604, 64, 1, 2, 3, None)))
    assertEquals(None, dao.get(990604, 64, 1, 2, 3))
  }
}
