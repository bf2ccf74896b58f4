/*
 * Maps a parameter's threshold between a database row and JSON. The Anorm parser builds
 * ParameterThreshold from a result row, and the derived writer turns it into a JSON object.
 * thresholdIdTypeRead is a separate reader that pulls an id and threshold-type pair from JSON.
 */
package model

import play.api.libs.json.{JsPath, Json, OWrites, Reads}
import anorm._
import anorm.SqlParser._

import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._

/**
 * This case class models the threshold defined for a given parameter.
 */
case class ParameterThreshold(parameterCode: Option[String], unit: Option[String], threshold1: Double, threshold2: Option[Double],
                               threshold3: Option[Double], threshold4: Option[Double], thresholdType: Int,
                               listType: Option[String], stationType: Option[String], frType: Option[Double], elementCode: Option[String],
                               seasonality: Option[Double], fishCode: Option[Int], calciumClass: Option[Int], ph: Option[Double])

object ParameterThreshold {
  /**
   * Derived from the case class field names, so JSON keys are the English names, not the column
   * names; None fields are left out.
   */
  implicit val writes: OWrites[ParameterThreshold] = Json.writes[ParameterThreshold]

  implicit val parser: RowParser[ParameterThreshold] = {
    // Only seuil1 and typeseuil are read as non-optional, so a NULL in either makes the row fail
    // to parse.
    get[Option[String]]("codeparametre") ~
      get[Option[String]]("codeunite") ~
      get[Double]("seuil1") ~
      get[Option[Double]]("seuil2") ~
      get[Option[Double]]("seuil3") ~
      get[Option[Double]]("seuil4") ~
      get[Int]("typeseuil") ~
      get[Option[String]]("typeliste") ~
      get[Option[String]]("typestation") ~
      get[Option[Double]]("typefr") ~
      get[Option[String]]("codeelement") ~
      get[Option[Double]]("saisonnalite") ~
      get[Option[Int]]("codepiscicole") ~
      get[Option[Int]]("classecalcium") ~
      get[Option[Double]]("ph") map {
        // Bindings are positional and must follow the same order as the get chain above.
        case parameterCode ~ unit ~ threshold1 ~ threshold2 ~ threshold3 ~ threshold4 ~ thresholdType ~ listType ~
          stationType ~ frType ~ elementCode ~ seasonality ~ fishCode ~ calciumClass ~ ph =>
          ParameterThreshold(parameterCode, unit, threshold1, threshold2, threshold3, threshold4, thresholdType, listType,
            stationType, frType, elementCode, seasonality, fishCode, calciumClass, ph)
      }
  }

  /**
   * Fails with a JsError if either key is missing or mistyped; {"id":3,"thresholdType":"a"} reads
   * as (3, "a").
   */
  val thresholdIdTypeRead: Reads[(Int, String)] = (
    (JsPath \ "id").read[Int] and
    (JsPath \ "thresholdType").read[String]
  ).tupled

}
