package fr.belrabex.daeau.administration.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.administration.anorms.AnormJournalDao
import fr.belrabex.daeau.administration.model.Journal
import org.joda.time.DateTime

/**
 * Guice falls back to AnormJournalDao when no explicit binding is given. addLogWC writes on the
 * caller's implicit Connection, so the log row commits or rolls back with the caller's
 * transaction, while addLog handles its own.
 */
@ImplementedBy(classOf[AnormJournalDao])
trait JournalDao {

  /**
    * Add a log with general information
    *
    * @param comment - message of user
    * @param user    - user which change something
    * @param function  - function of user
    * @param code    - code of user
    * @return inserted rows number
    */
  def addLog(comment: String, user: Option[String] = None, function: Option[String] = None,
             code: Option[String] = None): Int

  /**
    * Add a log with general information
    *
    * @param comment - message of user
    * @param user    - user which change something
    * @param function  - function of user
    * @param code    - code of user
    * @return inserted rows number
    */
  def addLogWC(comment: String, user: Option[String] = None, function: Option[String] = None,
               code: Option[String] = None)(implicit c:Connection): Int

  /**
    * Get all logs from beginning to the end, also can search by search value
    *
    * @param startDate   - date of starting
    * @param endDate     - date of ending
    * @param searchValue - value looking for
    * @return list of audit logs
    */
  def getLogs(startDate : Option[DateTime] = None, endDate : Option[DateTime] = None,
              searchValue : Option[String] = None, limit : Option[Int] = None, user: Option[String] = None,
              function : Option[String] = None, code : Option[String] = None) : Seq[Journal]
}
