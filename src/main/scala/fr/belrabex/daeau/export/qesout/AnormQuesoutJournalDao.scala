package fr.belrabex.daeau.export.qesout

import anorm._
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormQuesoutJournalDao @Inject()(implicit database: Database) extends QuesoutJournalDao {

  /**
   * Adds the piezometer's row, or moves its date back when the new one is older.
   */
  override def updateJournal(date: DateTime, piezoId: Int): Int = database.withConnection { implicit c =>
    SQL"""INSERT INTO qesout_journal (codepiezometre, datedebut) VALUES ($piezoId, ${date.toDate})
          ON CONFLICT (codepiezometre) DO UPDATE SET datedebut = LEAST(qesout_journal.datedebut, EXCLUDED.datedebut)
       """.executeUpdate()
  }
}
