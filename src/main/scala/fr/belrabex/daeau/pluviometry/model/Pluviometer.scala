/*
 * Holds a pluviometer's code, name, town and position, and reads it from a query row by column
 * name.
 */
package fr.belrabex.daeau.pluviometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A pluviometer (pluviometres). */
case class Pluviometer(id: Int, code: Option[String], name: Option[String], townCode: Option[String],
                       x: Option[Double], y: Option[Double], projectionType: Option[Int])

object Pluviometer {
  val parser: RowParser[Pluviometer] = {
    // Only codepluviometre is required; the other six columns may be NULL and come back as None.
    get[Int]("codepluviometre") ~ get[Option[String]]("code") ~ get[Option[String]]("nom") ~
      get[Option[String]]("codecommune") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~
      get[Option[Int]]("typeprojection") map {
      case id ~ code ~ name ~ townCode ~ x ~ y ~ projectionType => Pluviometer(id, code, name, townCode, x, y, projectionType)
    }
  }
}
