// TestApp lives in the empty package, which named packages cannot see: this test stays in it
import fr.belrabex.daeau.agri_mobile.links.declaration.updatedContributor._

import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future}

class UpdatedContributorDaoTest {

  @Test def anUpdateReplacesTheContributorOfTheSurvey(): Unit = {
    // Survey 990612 is cleared so the counts below start from no rows.
    TestApp.instance[Database].withConnection(_.createStatement().execute("delete from agri_declarations_intervenants_maj where enqueteid = 990612"))
    val dao = TestApp.instance[UpdatedContributorDao]
    val contributor = UpdatedContributor(990612, idExploitation = Some(4), idContributor = Some(40), name = Some("Dupont"))
    // The first call for this survey, exploitation and contributor writes one row.
    assertEquals(1, dao.updateUpdatedContributor(contributor))
    assertEquals(2, dao.updateUpdatedContributor(contributor.copy(name = Some("Durand"))))
    // a contributor created in the declaration (mode "c") gets a temporary code
    assertEquals(1, dao.updateUpdatedContributors(Seq(UpdatedContributor(990612, idExploitation = Some(4), mode = Some("c")))))
    val stored = dao.getUpdatedContributors(990612)
    assertEquals(Seq(Some("Durand")), stored.filter(_.idContributor.contains(40)).map(_.name))
    // The contributor created in mode "c" has no contributor id but does have a temporary code.
    assertTrue(stored.find(_.idContributor.isEmpty).exists(_.idContributorTemp.isDefined))
  }

  @Test def contributorsCreatedAtTheSameTimeGetTheirOwnTemporaryCodes(): Unit = {
    TestApp.instance[Database].withConnection(_.createStatement().execute("delete from agri_declarations_intervenants_maj where enqueteid = 990613"))
    val dao = TestApp.instance[UpdatedContributorDao]
    val pool = java.util.concurrent.Executors.newFixedThreadPool(4)
    implicit val callers: ExecutionContext = ExecutionContext.fromExecutor(pool)
    // Four contributors are created at once in mode "c", each on its own exploitation, from four
    // threads.
    try Await.result(Future.sequence((1 to 4).map(i =>
      Future(dao.updateUpdatedContributor(UpdatedContributor(990613, idExploitation = Some(i), mode = Some("c")))))), 1.minute) finally pool.shutdown()
    // Four distinct temporary codes: no two concurrent creations got the same one.
    assertEquals(4, dao.getUpdatedContributors(990613).flatMap(_.idContributorTemp).distinct.size)
  }
}
