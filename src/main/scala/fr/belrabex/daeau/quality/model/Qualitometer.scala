/*
 * Defines the qualitometer row and its JSON forms. columns is the select list that parser expects,
 * and parser maps it to Qualitometer. format reads and writes the whole object. Three smaller
 * Reads take JSON objects that carry a watershed id, a contact, or coordinates with a projection,
 * each with the qualitometer's id.
 */
package fr.belrabex.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Json, OFormat, Reads}

/** A qualitometer (qualitometres): a water quality station, code being its BSS code. */
case class Qualitometer(id: Double, code: String, name: Option[String] = None, townCode: Option[String] = None,
                        x: Option[Double] = None, y: Option[Double] = None, projection: Option[Int] = None,
                        river: Option[String] = None, watershed: Option[Double] = None, frType: Option[Double] = None,
                        qualitometerType: Option[Double] = None, contact: Option[Int] = None)

object Qualitometer {
  /**
   * Text to splice into queries; keep it in step with parser, which looks up each of these names,
   * or rows fail to parse.
   */
  val columns = "codequalitometre, codebss, nom, codecommune, x, y, typeprojection, riviere, codebassinversant, typefr, typequalitometre, codecontact"

  val parser: RowParser[Qualitometer] = {
    // Only codequalitometre and codebss must be non null; a null in either fails the row.
    get[Double]("codequalitometre") ~ get[String]("codebss") ~ get[Option[String]]("nom") ~
      get[Option[String]]("codecommune") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") ~
      get[Option[Int]]("typeprojection") ~ get[Option[String]]("riviere") ~ get[Option[Double]]("codebassinversant") ~
      get[Option[Double]]("typefr") ~ get[Option[Double]]("typequalitometre") ~ get[Option[Int]]("codecontact") map {
      case id ~ code ~ name ~ townCode ~ x ~ y ~ projection ~ river ~ watershed ~ frType ~ qualitometerType ~ contact =>
        Qualitometer(id, code, name, townCode, x, y, projection, river, watershed, frType, qualitometerType, contact)
    }
  }

  /**
   * Reading needs id and code; every other key may be missing or null and reads as None.
   */
  implicit val format: OFormat[Qualitometer] = Json.format[Qualitometer]

  /** Reads the watershed id of {"id": watershed id}. */
  val qualitometerWaterShedReads: Reads[Double] = (JsPath \ "id").read[Double]

  /** Reads {"id": qualitometer id, "contact": contact code or null} as (id, contact). */
  val qualitometerContactReads: Reads[(Double, Option[Int])] = (
    (JsPath \ "id").read[Double] and
      (JsPath \ "contact").readNullable[Int]
    ).tupled

  /** Reads {"id": qualitometer id, "x", "y", "projection"} as (id, x, y, projection). */
  val qualitometerLocalisationReads: Reads[(Double, Option[Double], Option[Double], Option[Int])] = (
    (JsPath \ "id").read[Double] and
      (JsPath \ "x").readNullable[Double] and
      (JsPath \ "y").readNullable[Double] and
      (JsPath \ "projection").readNullable[Int]
    ).tupled
}
