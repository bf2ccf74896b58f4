/*
 * Holds the audit log row model and the Anorm parser that builds it from a journal row.
 */
package fr.belrabex.daeau.administration.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** An audit log row: when, what, and who (user, function, code). */
case class Journal(date: DateTime, comment: String, user: Option[String], function: Option[String], code: Option[String])

object Journal {
  /**
   * Columns are read by name, so a query must select datejournal, commentaire, login, fonction and
   * code. A null in datejournal or commentaire fails the row.
   */
  val parser: RowParser[Journal] = {
    get[DateTime]("datejournal") ~
      get[String]("commentaire") ~
      get[Option[String]]("login") ~
      get[Option[String]]("fonction") ~
      get[Option[String]]("code") map {
      case date ~ comment ~ user ~ function ~ code => Journal(date, comment, user, function, code)
    }
  }
}
