/*
 * Turns a row of codebv and nom into a Watershed; a null codebv fails the parse, and a null nom
 * gives None.
 */
package fr.belrabex.daeau.referentials.watershed.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A watershed (bassins_versants). */
case class Watershed(id: Long, name: Option[String])

object Watershed {
  val parser: RowParser[Watershed] = get[Long]("codebv") ~ get[Option[String]]("nom") map {
    case id ~ name => Watershed(id, name)
  }
}
