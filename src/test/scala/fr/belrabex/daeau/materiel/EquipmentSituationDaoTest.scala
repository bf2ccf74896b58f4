// TestApp lives in the empty package, which named packages cannot see: this test stays in it
import fr.belrabex.daeau.materiel._

import fr.belrabex.daeau.materiel.domain.Input.EquipmentSituationInput
import fr.belrabex.daeau.materiel.itf.equipment.EquipmentSituationDao
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

import scala.util.Try

class EquipmentSituationDaoTest {

  @Test def aNewSituationClosesThePreviousOne(): Unit = {
    TestApp.instance[Database].withConnection(_.createStatement().execute("delete from mat_equipements_situations where idequipement = 990610"))
    val dao = TestApp.instance[EquipmentSituationDao]
    val first = new DateTime(2021, 3, 1, 0, 0)
    val second = new DateTime(2021, 6, 1, 0, 0)
    // Every field but the situation date is fixed, so the calls below differ only by date.
    def input(date: DateTime) = EquipmentSituationInput(Some(12), Some(1), Some("P12"), 990610, Some(1), None, Some(date), None,
      None, None, None)
    // create returns the situation id and the number of rows inserted.
    val (firstId, inserted) = dao.create(input(first))
    assertEquals(1, inserted)
    // The same date again returns the existing id with 0 rows, so no duplicate is made.
    assertEquals((firstId, 0), dao.create(input(first)))
    val (secondId, _) = dao.create(input(second))
    // The later situation sets the first one's end date to its own date.
    assertEquals(Some(Some(second)), dao.getSituation(firstId).map(_.situationEndDate))
    assertEquals(Some(secondId), dao.getLastSituation(990610).map(_.idEquipmentSituation))
    // The last situation is found both by equipment and by the pair 12 and 1 passed here.
    assertEquals(Seq(secondId), dao.getLastSituation(12, 1).map(_.idEquipmentSituation))
    assertEquals(1, dao.delete(secondId))
    // After deleting the later situation, only the first is left.
    assertEquals(Seq(firstId), dao.getSituations(990610).map(_.idEquipmentSituation))
  }

  @Test def aNewSituationClosesTheSituationsOfTheLatestDateInTheCallersTransaction(): Unit = {
    val database = TestApp.instance[Database]
    database.withConnection(_.createStatement().execute("delete from mat_equipements_situations where idequipement = 990611"))
    val dao = TestApp.instance[EquipmentSituationDao]
    val (first, second, third) = (new DateTime(2021, 3, 1, 0, 0), new DateTime(2021, 6, 1, 0, 0), new DateTime(2021, 9, 1, 0, 0))
    def input(siteType: Int, date: DateTime) = EquipmentSituationInput(Some(13), Some(siteType), Some("P13"), 990611, Some(1), None,
      Some(date), None, None, None, None)
    dao.create(input(1, first))
    // A second situation on the same date, with another second field, so two situations share the
    // latest date.
    val (sameDayId, _) = dao.create(input(2, first))
    dao.create(input(1, second))
    // The later situation closes the same-day one as well, not just one of them.
    assertEquals(Some(Some(second)), dao.getSituation(sameDayId).map(_.situationEndDate))
    // createWC works on the caller's connection, so the thrown exception rolls it back together
    // with the transaction.
    Try(database.withTransaction { implicit c =>
      dao.createWC(input(1, third))
      throw new Exception("rolled back")
    })
    // No third date is stored, so the rolled-back creation left nothing behind.
    assertEquals(Seq(first, first, second), dao.getSituations(990611).flatMap(_.situationDate).sortBy(_.getMillis))
  }
}
