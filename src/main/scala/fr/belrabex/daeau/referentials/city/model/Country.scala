/*
 * Holds one country record with every field optional, built from a SQL row by an Anorm parser and
 * converted to and from JSON.
 */
package fr.belrabex.daeau.referentials.city.model

import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class Country (
                     countryCode : Option[String],
                     countryNum : Option[Int],
                     name : Option[String],
                     nameInter : Option[String]
                   )

object Country {
  /**
   * Each column is read as an Option, so a NULL value gives None instead of failing the whole row.
   */
  def parser : RowParser[Country] = {
    get[Option[String]]("codepays") ~
      get[Option[Int]]("codepaysnum") ~
      get[Option[String]]("nom") ~
      get[Option[String]]("nominter") map {
      case countrycode ~ countrynum ~ name ~ nameinter =>
        Country(countrycode, countrynum, name, nameinter)
    }
  }

  /**
   * The Jsonx macro derives a combined Reads and Writes from the case class fields.
   */
  implicit val format = Jsonx.formatCaseClass[Country]
}
