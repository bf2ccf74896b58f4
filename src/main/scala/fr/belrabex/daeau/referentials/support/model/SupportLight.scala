/*
 * Maps a row of code and nom to a SupportLight; a null code fails the row, while a null nom
 * becomes None.
 */
package fr.belrabex.daeau.referentials.support.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A support of the quality referential (analyses_supports). */
case class SupportLight(code: String, name: Option[String])

object SupportLight {
  val parser: RowParser[SupportLight] = get[String]("code") ~ get[Option[String]]("nom") map {
    case code ~ name => SupportLight(code, name)
  }
}
