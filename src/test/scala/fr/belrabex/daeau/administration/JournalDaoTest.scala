// TestApp lives in the empty package, which named packages cannot see: this test stays in it
import fr.belrabex.daeau.administration._

import fr.belrabex.daeau.administration.itf.JournalDao
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class JournalDaoTest {

  @Test def aLogIsFoundByItsTextAndUser(): Unit = {
    TestApp.instance[Database].withConnection(_.createStatement().execute("delete from journal where login = 'journal-test'"))
    val dao = TestApp.instance[JournalDao]
    // Adds one log with text, user, function and code; 1 row is inserted.
    assertEquals(1, dao.addLog("Station 990602 updated", Some("journal-test"), Some("admin"), Some("990602")))
    // The search text is a substring of the log text, and the user and a start one hour back
    // narrow it to this log.
    val logs = dao.getLogs(startDate = Some(new DateTime().minusHours(1)), searchValue = Some("990602 upd"), user = Some("journal-test"))
    assertEquals(Seq(("Station 990602 updated", Some("admin"), Some("990602"))), logs.map(l => (l.comment, l.function, l.code)))
    // A function no log of this user has gives an empty result.
    assertTrue(dao.getLogs(user = Some("journal-test"), function = Some("other")).isEmpty)
  }
}
