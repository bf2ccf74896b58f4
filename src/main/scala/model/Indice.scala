/*
 * Maps a row of qualitometres_indices to Indice and reads and writes it as JSON. The parser
 * requires the qualitometer, operation and parameter codes and takes the six other columns as
 * optional. idReads reads request bodies that name an operation, and indicesReads reads a list of
 * indices through the same format.
 */
package model

import anorm.SqlParser._
import anorm._
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * An index (qualitometres_indices) given by an operation of a qualitometer for a parameter.
 */
case class Indice(qualitometer: Double,
                  operation: Double,
                  parameter: Double,
                  index: Option[Double] = None,
                  unit: Option[Double] = None,
                  result: Option[Double] = None,
                  accreditation: Option[Double] = None,
                  remarkCode: Option[Double] = None,
                  approval: Option[Double] = None)

object Indice {
  val parser: RowParser[Indice] = {
    get[Double]("codequalitometre") ~
      get[Double]("codeoperation") ~
      get[Double]("codeparametre") ~
      get[Option[Double]]("indice") ~
      get[Option[Double]]("codeunite") ~
      get[Option[Double]]("resultat") ~
      get[Option[Double]]("codeaccreditation") ~
      get[Option[Double]]("coderemarque") ~
      get[Option[Double]]("codeagrement") map {
      case qualitometer ~ operation ~ parameter ~ index ~ unit ~ result ~ accreditation ~ remarkCode ~ approval =>
        Indice(qualitometer, operation, parameter, index, unit, result, accreditation, remarkCode, approval)
    }
  }

  /**
   * With Json.WithDefaultValues, a JSON object lacking "index", "unit" or any other defaulted key
   * still reads and gets None for it. The three ids without defaults must be present or the read
   * fails.
   */
  implicit val format: OFormat[Indice] = Json.using[Json.WithDefaultValues].format[Indice]

  /**
   * Reads {"qualitometer": station id, "id": operation id} as (station id, operation id).
   */
  val idReads: Reads[(Double, Double)] = (
    (JsPath \ "qualitometer").read[Double] and
      (JsPath \ "id").read[Double]
    ).tupled

  /**
   * Reads an array of indices.
   */
  val indicesReads: Reads[Seq[Indice]] = Reads.seq(format)
}
