package fr.belrabex.daeau.export.qesout

import com.google.inject.ImplementedBy
import org.joda.time.DateTime

/**
 * The Qesout journal: per piezometer, the oldest date from which its raw measures changed.
 */
@ImplementedBy(classOf[AnormQuesoutJournalDao])
trait QuesoutJournalDao {
  def updateJournal(date: DateTime, piezoId: Int): Int
}
