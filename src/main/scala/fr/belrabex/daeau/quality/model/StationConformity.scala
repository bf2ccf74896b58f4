/*
 * Turns a qualitometre row into a StationConformity and writes it as JSON with the fields id, code
 * and name.
 */
package fr.belrabex.daeau.quality.model

import anorm.SqlParser._
import anorm._
import play.api.libs.json.{Json, OWrites}

/**
 * A qualitometer whose analyses are checked.
 */
case class StationConformity(id: Double, code: String, name: Option[String])

object StationConformity {
  val parser: RowParser[StationConformity] = {
    // Only nom may be NULL. A NULL codequalitometre or codebss fails the row.
    get[Double]("codequalitometre") ~
      get[String]("codebss") ~
      get[Option[String]]("nom") map {
      case id ~ code ~ name => StationConformity(id, code, name)
    }
  }

  implicit val writes: OWrites[StationConformity] = Json.writes[StationConformity]
}
