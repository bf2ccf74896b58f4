/*
 * Maps an analyses_fractions row to a FractionLight. A NULL code fails the row, and a NULL nom
 * gives None.
 */
package fr.belrabex.daeau.referentials.fraction.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A fraction of the quality referential (analyses_fractions). */
case class FractionLight(code: String, name: Option[String])

object FractionLight {
  val parser: RowParser[FractionLight] = get[String]("code") ~ get[Option[String]]("nom") map {
    case code ~ name => FractionLight(code, name)
  }
}
