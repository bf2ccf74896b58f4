/*
 * Reads the list form of a qualitometer from a row and writes it as JSON. Its parser uses the
 * first seven names of Qualitometer.columns, so a query with that list feeds both parsers. Only
 * codequalitometre and codebss must be non null.
 */
package fr.belrabex.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OWrites}

/** A qualitometer with only what lists show. */
case class QualitometerLight(id: Double, code: String, name: Option[String], townCode: Option[String],
                             x: Option[Double], y: Option[Double], projection: Option[Int])

object QualitometerLight {
  val parser: RowParser[QualitometerLight] = {
    get[Double]("codequalitometre") ~ get[String]("codebss") ~ get[Option[String]]("nom") ~
      get[Option[String]]("codecommune") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~
      get[Option[Int]]("typeprojection") map {
      case id ~ code ~ name ~ townCode ~ x ~ y ~ projection => QualitometerLight(id, code, name, townCode, x, y, projection)
    }
  }

  implicit val writes: OWrites[QualitometerLight] = Json.writes[QualitometerLight]
}
