/*
 * Holds a piezometer's identity and position, and builds it from a query row by column name.
 */
package fr.belrabex.daeau.piezometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A piezometer: id (codepiezometre), BSS code, and where it stands. */
case class Piezometer(id: Int, code: String, name: Option[String] = None, townCode: Option[String] = None,
                      x: Option[Double] = None, y: Option[Double] = None, projection: Option[Int] = None,
                      altitude: Option[Double] = None)

object Piezometer {
  val parser: RowParser[Piezometer] = {
    // codepiezometre and codebss are required, so a NULL in either fails the row; the six Option
    // columns turn NULL into None. Columns are found by name, so all eight must be selected, in
    // any order.
    get[Int]("codepiezometre") ~
      get[String]("codebss") ~
      get[Option[String]]("nom") ~
      get[Option[String]]("codecommune") ~
      get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~
      get[Option[Int]]("typeprojection") ~
      get[Option[Double]]("altitude") map {
      case id ~ code ~ name ~ townCode ~ x ~ y ~ projection ~ altitude =>
        Piezometer(id, code, name, townCode, x, y, projection, altitude)
    }
  }
}
