/*
 * Writes and reads the journal table of audit entries through Play's Database with Anorm. addLog
 * borrows a pooled connection and hands it to addLogWC, which takes the caller's implicit
 * Connection, so an entry can commit or roll back together with the caller's own work. getLogs
 * runs one filtered query and maps each row through Journal.parser.
 */
package fr.belrabex.daeau.administration.anorms

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.administration.itf.JournalDao
import fr.belrabex.daeau.administration.model.Journal
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormJournalDao @Inject()(implicit database: Database) extends JournalDao {

  override def addLog(comment: String, user: Option[String], function: Option[String], code: Option[String]): Int =
    database.withConnection { implicit c =>
      addLogWC(comment, user, function, code)
    }

  override def addLogWC(comment: String, user: Option[String], function: Option[String], code: Option[String])
                       (implicit c: Connection): Int =
    // The entry is stamped with the application's clock, not the database's, and each None option
    // is bound as SQL null.
    SQL"""insert into journal (datejournal, commentaire, login, fonction, code)
          values (${new DateTime().toDate}, $comment, $user, $function, $code)""".executeUpdate()

  /**
   * Each parameter is cast in its null test so PostgreSQL can type a null value, and a null limit
   * means no limit. Rows come newest first. The search matches anywhere in the comment, ignoring
   * case, so "pomp" matches "Pompe arrêtée".
   */
  override def getLogs(startDate: Option[DateTime], endDate: Option[DateTime], searchValue: Option[String],
                       limit: Option[Int], user: Option[String], function: Option[String],
                       code: Option[String]): Seq[Journal] = database.withConnection { implicit c =>
    // A criterion left to None selects every row.
    SQL("""select datejournal, commentaire, login, fonction, code from journal
           where ({start}::timestamp is null or datejournal >= {start})
             and ({end}::timestamp is null or datejournal <= {end})
             and ({search}::text is null or commentaire ilike '%' || {search} || '%')
             and ({user}::text is null or login = {user})
             and ({function}::text is null or fonction = {function})
             and ({code}::text is null or code = {code})
           order by datejournal desc
           limit {limit}""")
      .on("start" -> startDate.map(_.toDate), "end" -> endDate.map(_.toDate), "search" -> searchValue,
        "user" -> user, "function" -> function, "code" -> code, "limit" -> limit)
      .as(Journal.parser.*)
  }
}
