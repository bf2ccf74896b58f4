/*
 * Reads a sampling point of a qualitometer from a qualitometres_points row and converts it to and
 * from JSON. The parser requires only codequalitometre and maps every other column to an Option.
 * The JSON reads and writes use the field names, so the keys "codequalitometre" and "codepoint"
 * keep the database spelling.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Json, OWrites, Reads}

/**
 * A sampling point of a qualitometer (qualitometres_points).
 */
case class QualitometerPoint(codequalitometre: Double, codepoint: Option[Double], identifier: Option[String],
                             name: Option[String], startDepth: Option[Double], endDepth: Option[Double],
                             start: Option[DateTime], end: Option[DateTime], comment: Option[String])

object QualitometerPoint {
  val parser: RowParser[QualitometerPoint] = {
    get[Double]("codequalitometre") ~
      get[Option[Double]]("codepoint") ~
      get[Option[String]]("identifiant") ~
      get[Option[String]]("nom") ~
      get[Option[Double]]("profdebut") ~
      get[Option[Double]]("proffin") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[String]]("commentaires") map {
      // Values bind by position, so the depths come from "profdebut" and "proffin", and the start
      // and end dates from "datedebut" and "datefin".
      case codequalitometre ~ codepoint ~ identifier ~ name ~ startDepth ~ endDepth ~ start ~ end ~ comment =>
        QualitometerPoint(codequalitometre, codepoint, identifier, name, startDepth, endDepth, start, end, comment)
    }
  }

  /**
   * Json.reads requires "codequalitometre" as a number, and missing optional keys read as None.
   * The dates use the Joda reads imported above.
   */
  implicit val reads: Reads[QualitometerPoint] = Json.reads[QualitometerPoint]

  implicit val writes: OWrites[QualitometerPoint] = Json.writes[QualitometerPoint]
}
