/*
 * Checks that purging raw piezometer measures records in qesout_journal the start of the purged
 * period, and that a later journal update keeps that older date. Piezometer 990030 is used
 * throughout, and its journal and raw measures are cleared first so every run starts from the same
 * single measure.
 */
import fr.belrabex.daeau.export.qesout.QuesoutJournalDao
import fr.belrabex.daeau.piezometry.itf.PiezometerMeasureDao
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.db.Database

class QuesoutJournalDaoTest {

  /**
   * Reads the journal start date of piezometer 990030 from its first row as a Joda DateTime.
   */
  private def journalDate(database: Database): DateTime = database.withConnection { c =>
    val rs = c.createStatement().executeQuery("select datedebut from qesout_journal where codepiezometre = 990030")
    rs.next()
    new DateTime(rs.getTimestamp(1))
  }

  @Test def aRawMeasureChangeRecordsItsOldestDateInTheJournal(): Unit = {
    val database = TestApp.instance[Database]
    database.withConnection { c =>
      Seq("delete from qesout_journal where codepiezometre = 990030",
        "delete from chroniques_brutes where codepiezometre = 990030",
        "insert into chroniques_brutes (codepiezometre, typeid, datemesure, valeurmesure) values (990030, -1, '2021-05-10 08:00:00', 3.2)")
        .foreach(c.createStatement().execute)
    }
    val measureDao = TestApp.instance[PiezometerMeasureDao]
    // The purge removes the one seeded measure, and the journal takes the purge's start, not the
    // measure's own time.
    assertEquals(1, measureDao.purgePiezometerAllMeasures(990030, new DateTime(2021, 5, 1, 0, 0), new DateTime(2021, 5, 31, 0, 0)))
    assertEquals(new DateTime(2021, 5, 1, 0, 0), journalDate(database))
    // a later change keeps the older date
    TestApp.instance[QuesoutJournalDao].updateJournal(new DateTime(2021, 6, 1, 0, 0), 990030)
    assertEquals(new DateTime(2021, 5, 1, 0, 0), journalDate(database))
  }
}
