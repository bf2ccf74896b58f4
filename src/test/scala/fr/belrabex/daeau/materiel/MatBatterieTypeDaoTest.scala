// TestApp lives in the empty package, which named packages cannot see: this test stays in it
import fr.belrabex.daeau.materiel._

import fr.belrabex.daeau.materiel.itf.MatBatterieTypeDao
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class MatBatterieTypeDaoTest {

  @Test def aCreatedTypeIsFoundByName(): Unit = {
    // The delete clears a row left by an earlier run, so existByName starts false and the insert
    // reports exactly one row.
    TestApp.instance[Database].withConnection(_.createStatement().execute("delete from mat_batteries_types where nom = 'LiFe 990611'"))
    val dao = TestApp.instance[MatBatterieTypeDao]
    assertFalse(dao.existByName("LiFe 990611"))
    val (id, inserted) = dao.createBatterieType("LiFe 990611", "battery-test")
    assertEquals(1, inserted)
    assertTrue(dao.existByName("LiFe 990611"))
    // The supplier is set directly in SQL so that findByName can be checked against a matching
    // supplier (7) and a different one (8).
    TestApp.instance[Database].withConnection(_.createStatement().execute(s"update mat_batteries_types set fournisseur = 7 where id = $id"))
    assertEquals(Some(id), dao.findByName("LiFe 990611", 7))
    assertEquals(None, dao.findByName("LiFe 990611", 8))
  }
}
