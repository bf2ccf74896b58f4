/*
 * Tests referential DAOs directly against the database. Each test seeds its rows with fixed codes
 * in the 99007x range, deleting them first so a rerun starts from the same state. It covers
 * altimetry systems labelled from codes_sandre, an aquifer reached through its link table, moving
 * a contact's references before deletion, and inserting and looking up Sandre codes.
 */
import dao.itf.{AltimetryDao, AquifereDao, ContactDao, SandreCodeDao}
import fr.belrabex.daeau.referentials.contact.Contact
import model.SandreCode
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class ReferentialDaoTest {

  /**
   * Runs the statements in the order given on one connection, so the deletes clear earlier runs
   * before the inserts.
   */
  private def run(sql: String*): Unit = TestApp.instance[Database].withConnection { c =>
    sql.foreach(c.createStatement().execute)
  }

  @Test def altimetrySystemsOfAPiezometerCarryTheirSandreLabel(): Unit = {
    run("delete from piezometres where codepiezometre = 990070",
      "delete from systemes_altimetriques where codepiezometre = 990070",
      "delete from codes_sandre where champ = 'PIEZOMETRES.SYSTEMEALTIMETRIQUE' and code = 99",
      "insert into piezometres (codepiezometre, nom, altitude) values (990070, 'P990070', 120.5)",
      "insert into codes_sandre (champ, code, libelle) values ('PIEZOMETRES.SYSTEMEALTIMETRIQUE', 99, 'NGF test')",
      "insert into systemes_altimetriques (codepiezometre, datedebut, altitude, systemealtimetrique) values (990070, '2020-01-01', 118.0, 99)")
    val altimetryDao = TestApp.instance[AltimetryDao]
    // The piezometer's own altitude, separate from the altitude of its altimetry system.
    assertEquals(Some(120.5), altimetryDao.getPiezoAltitude(990070))
    val systems = altimetryDao.getByStation(990070)
    // The label is joined from codes_sandre on field PIEZOMETRES.SYSTEMEALTIMETRIQUE and code 99.
    assertEquals(Seq(Some("NGF test")), systems.map(_.label))
    assertEquals(Seq(Some(118.0)), systems.map(_.altitude))
  }

  @Test def theAquiferOfAPiezometerComesFromItsLink(): Unit = {
    run("delete from lien_piezo_aquiferes where codepiezometre = 990071",
      "delete from aquiferes where codeaquifere = 990071",
      "insert into aquiferes (codeaquifere, libelle, codemargat) values (990071, 'Craie test', 'M1')",
      "insert into lien_piezo_aquiferes (codepiezometre, codeaquifere) values (990071, 990071)")
    val aquifer = TestApp.instance[AquifereDao].getByStation(990071)
    // The name is the aquifer's libelle, found through lien_piezo_aquiferes.
    assertEquals(Some("Craie test"), aquifer.flatMap(_.name))
    assertEquals(Some(990071.0), aquifer.map(_.codeAquifer))
    // No link is seeded for 990072, so no aquifer is found.
    assertEquals(None, TestApp.instance[AquifereDao].getByStation(990072))
  }

  @Test def aContactReplacedByAnotherCanBeDeletedWithoutReferences(): Unit = {
    run("delete from contacts where codecontact in (990073, 990074)",
      "delete from qualitometres where codequalitometre = 990073",
      "insert into contacts (codecontact, nom) values (990073, 'Old'), (990074, 'New')",
      "insert into qualitometres (codequalitometre, codebss, nom, codecontact) values (990073, 'BSS990073', 'Q990073', 990073)")
    val contactDao = TestApp.instance[ContactDao]
    assertEquals(1, contactDao.update(Contact(990074, name = Some("New name"))))
    assertEquals(Some("New name"), contactDao.get(990074).flatMap(_.name))
    // The old contact is referenced by qualitometer 990073, so one reference stands in the way of
    // deleting it.
    assertEquals(1, contactDao.getCountDelete(990073))
    // Replacing moves that reference to the new contact, so the count moves from 990073 to 990074.
    assertEquals(1, contactDao.replace(990073, 990074))
    assertEquals(0, contactDao.getCountDelete(990073))
    assertEquals(1, contactDao.getCountDelete(990074))
    // With no references left, the old contact can be deleted.
    assertEquals(1, contactDao.delete(990073))
    assertEquals(None, contactDao.get(990073))
  }

  @Test def anInsertedSandreCodeIsFoundByCodeAndByLabel(): Unit = {
    run("delete from codes_sandre where champ = 'TEST.REFERENTIAL'")
    val sandreCodeDao = TestApp.instance[SandreCodeDao]
    // Both inserts share one transaction, written in reverse code order.
    TestApp.instance[Database].withTransaction { implicit c =>
      sandreCodeDao.insert(SandreCode("TEST.REFERENTIAL", 2, "Second", wording = None))
      sandreCodeDao.insert(SandreCode("TEST.REFERENTIAL", 1, "First", wording = None))
    }
    assertEquals(Some("Second"), sandreCodeDao.findByCode("TEST.REFERENTIAL", 2).map(_.name))
    assertEquals(Some(1), sandreCodeDao.findByLibelle("TEST.REFERENTIAL", "First").map(_.code))
    // Codes come back ascending although 2 was inserted before 1.
    assertEquals(Seq(1, 2), sandreCodeDao.findByField("TEST.REFERENTIAL").map(_.code))
  }
}
