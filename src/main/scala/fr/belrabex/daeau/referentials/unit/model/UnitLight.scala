/*
 * Builds a UnitLight from the code, nom and symbole columns, which are the columns both DAO
 * queries select; a null nom or symbole becomes None.
 */
package fr.belrabex.daeau.referentials.unit.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A unit of the quality referential (analyses_unites). */
case class UnitLight(code: String, name: Option[String], symbol: Option[String])

object UnitLight {
  val parser: RowParser[UnitLight] = get[String]("code") ~ get[Option[String]]("nom") ~ get[Option[String]]("symbole") map {
    case code ~ name ~ symbol => UnitLight(code, name, symbol)
  }
}
