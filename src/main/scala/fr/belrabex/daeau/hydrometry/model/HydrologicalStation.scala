/*
 * Holds a hydrometric station's code, name, town code and coordinates with their projection type,
 * read from a stations_hydro row by column name.
 */
package fr.belrabex.daeau.hydrometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A hydrometric station (stations_hydro). */
case class HydrologicalStation(id: Double, code: Option[String], name: Option[String], townCode: Option[String],
                               x: Option[Double], y: Option[Double], projection: Option[Int])

object HydrologicalStation {
  val parser: RowParser[HydrologicalStation] = {
    // Only codestation is required; a null in any other column parses as None.
    get[Double]("codestation") ~ get[Option[String]]("code") ~ get[Option[String]]("nom") ~
      get[Option[String]]("codecommune") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~
      get[Option[Int]]("typeprojection") map {
      case id ~ code ~ name ~ townCode ~ x ~ y ~ projection => HydrologicalStation(id, code, name, townCode, x, y, projection)
    }
  }
}
