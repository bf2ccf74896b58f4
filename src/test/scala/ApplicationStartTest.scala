/*
 * Checks that the Database from TestApp answers select 1 on a connection.
 */
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class ApplicationStartTest {
  @Test def startsOnTheLocalDatabase(): Unit = {
    val db = TestApp.instance[Database]
    assertTrue(db.withConnection(_.createStatement().executeQuery("select 1").next()))
  }
}
