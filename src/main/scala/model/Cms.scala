package model

import anorm.{RowParser, SqlParser, ~}

/**
 * A page of the content manager (cms): the notification letter reads its title, subtitle and text.
 */
case class Cms(id: Long = 0,
               title: Option[String] = None,
               subtitle: Option[String] = None,
               comment: Option[String] = None)

object Cms {

  val parser: RowParser[Cms] = {
    SqlParser.get[Long]("id") ~
      SqlParser.get[Option[String]]("titre") ~
      SqlParser.get[Option[String]]("soustitre") ~
      SqlParser.get[Option[String]]("commentaire") map {
      case id ~ title ~ subtitle ~ comment => Cms(id, title, subtitle, comment)
    }
  }
}
