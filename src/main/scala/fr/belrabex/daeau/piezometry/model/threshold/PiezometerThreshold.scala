/*
 * Defines a piezometer threshold record and how it is built from a database row and converted to
 * and from JSON. The Anorm parser turns one row into a PiezometerThreshold, and the derived JSON
 * format serialises the same record. A separate reader pulls only an integer id out of a JSON
 * body.
 */
package fr.belrabex.daeau.piezometry.model.threshold

import anorm.SqlParser._
import anorm.~
import play.api.libs.json.{JsPath, Reads}
import ai.x.play.json.Jsonx

/**
 * Nullable columns map to Option fields, and the twelve month fields each hold an optional
 * per-month value.
 */
case class PiezometerThreshold(id: Double, code: String, name: Option[String], value: Double, color: Option[Double],
                               stroke: Option[Double], isOverrunThreshold: Option[String], month01: Option[Double],
                               month02: Option[Double], month03: Option[Double], month04: Option[Double],
                               month05: Option[Double], month06: Option[Double], month07: Option[Double],
                               month08: Option[Double], month09: Option[Double], month10: Option[Double],
                               month11: Option[Double], month12: Option[Double], dataType: Option[String])

object PiezometerThreshold{
  /**
   * Reads only the "id" key as an Int, so a body such as {"id": 4} yields 4 even though the case
   * class stores id as a Double.
   */
  val piezometerThresholdRead: Reads[Int] = (JsPath \ "id").read[Int]

  val parser = {
    // Each step reads a named column, so the order of the chain must match the pattern below; a
    // NULL in the non-Option columns "codeseuil", "codebss" or "valeur" makes the row fail to
    // parse.
    get[Double]("codeseuil") ~
      get[String]("codebss") ~
      get[Option[String]]("titre") ~
      get[Double]("valeur") ~
      get[Option[Double]]("couleur") ~
      get[Option[Double]]("trait") ~
      get[Option[String]]("seuildepassement") ~
      get[Option[Double]]("mois_01") ~
      get[Option[Double]]("mois_02") ~
      get[Option[Double]]("mois_03") ~
      get[Option[Double]]("mois_04") ~
      get[Option[Double]]("mois_05") ~
      get[Option[Double]]("mois_06") ~
      get[Option[Double]]("mois_07") ~
      get[Option[Double]]("mois_08") ~
      get[Option[Double]]("mois_09") ~
      get[Option[Double]]("mois_10") ~
      get[Option[Double]]("mois_11") ~
      get[Option[Double]]("mois_12") ~
      get[Option[String]]("type") map {
      // The arguments are matched by position, so "codeseuil" becomes id and "type" becomes
      // dataType.
      case id ~ code ~ name ~ value ~ color ~ stroke ~ isOverrunThreshold ~ month01 ~ month02 ~ month03 ~ month04 ~
        month05 ~ month06 ~ month07 ~ month08 ~ month09 ~ month10 ~ month11 ~ month12 ~ dataType =>
        PiezometerThreshold(id, code, name, value, color, stroke, isOverrunThreshold, month01, month02, month03,
          month04, month05, month06, month07, month08, month09, month10, month11, month12, dataType)
    }
  }

  /**
   * The JSON keys are the Scala field names, such as "month01", not the SQL column names, such as
   * "mois_01".
   */
  implicit val piezometerThresholdFormat = Jsonx.formatCaseClass[PiezometerThreshold]
}
