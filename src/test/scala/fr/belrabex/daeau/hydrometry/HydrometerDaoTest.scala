// TestApp lives in the empty package, which named packages cannot see: this test stays in it
import fr.belrabex.daeau.hydrometry._

import fr.belrabex.daeau.hydrometry.itf.HydrometerDao
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class HydrometerDaoTest {

  @Test def aFileNameFindsItsStationAndTheStationItsContributorReference(): Unit = {
    // Seeds station, contributor and link under 990605, deleting the link before the rows it
    // points to.
    TestApp.instance[Database].withConnection { c =>
      Seq("delete from lien_hydro_intervenants where codestation = 990605",
        "delete from stations_hydro where codestation = 990605",
        "delete from intervenants where codeintervenant = 990605",
        "insert into stations_hydro (codestation, nom, codehydro) values (990605, 'La source', 'Y990605')",
        "insert into intervenants (codeintervenant, nom) values (990605, 'Facebook')",
        "insert into lien_hydro_intervenants (codestation, codeintervenant, referenceinterne) values (990605, 990605, 'REF-990605')")
        .foreach(c.createStatement().execute)
    }
    val dao = TestApp.instance[HydrometerDao]
    // A file name that contains the station's codehydro resolves to that station's id, read as a
    // Double.
    assertEquals(Some(990605.0), dao.getHydrometerIdByFileName("export_Y990605_2021.csv"))
    // The internal reference comes from the station's row in lien_hydro_intervenants.
    assertEquals(Some("REF-990605"), dao.getInternalReference(990605))
  }
}
