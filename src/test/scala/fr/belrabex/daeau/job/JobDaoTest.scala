// TestApp lives in the empty package, which named packages cannot see: this test stays in it
import fr.belrabex.daeau.job._

import fr.belrabex.daeau.job.itf.JobDao
import fr.belrabex.daeau.job.model.Job
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class JobDaoTest {

  @Test def aJobIsStoredChainedAndDeletedByItsUser(): Unit = {
    TestApp.instance[Database].withConnection(_.createStatement().execute("delete from jobs where login = 'job-test'"))
    val dao = TestApp.instance[JobDao]
    // insert returns the new id as an Option; the parameters name station 990603, which
    // getJobsWithStation searches.
    val id = dao.insert(Job(None, "import quality", "qualityImport", "job-test", Some("""{"station":"990603"}"""))).get
    val next = dao.insert(Job(None, "export", "export", "job-test")).get
    assertEquals(Some("qualityImport"), dao.find("import quality", "job-test").map(_.jobType))
    assertEquals(Seq(id), dao.getJobsWithStation("990603").map(_.id.get))
    // Two ids are chained to the job and 2 rows are written; next + 1 is never inserted as a job.
    assertEquals(2, dao.updateChain(id, Seq(next, next + 1)))
    assertEquals(Seq(next, next + 1), dao.getChain(id))
    // Another user's login deletes nothing.
    assertEquals(0, dao.delete(id, "someone-else"))
    assertEquals(1, dao.delete(id, "job-test"))
    assertEquals(None, dao.find(id))
    // Deleting the job also leaves it with no chain.
    assertEquals(Seq(), dao.getChain(id))
  }
}
