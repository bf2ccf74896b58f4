/*
 * Maps a row of qualitometres_points_operations to Operation, keeping only the main fields of an
 * operation. It also reads the ids that requests use to name an operation or a station. The parser
 * needs the operation code, start date, qualitometer and point to be non-null and takes the rest
 * as optional. operationReads and qualitometerReads read ids only; Operation itself has no JSON
 * format here.
 */
package model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
 * An operation of a qualitometer at one of its points (qualitometres_points_operations), with its main fields.
 */
case class Operation(id: Double,
                     dateStart: DateTime,
                     hourStart: Option[DateTime] = None,
                     dateEnd: Option[DateTime] = None,
                     hourEnd: Option[DateTime] = None,
                     comment: Option[String] = None,
                     qualitometer: Double,
                     point: Double,
                     producer: Option[Double] = None,
                     support: Option[Double] = None,
                     qualification: Option[Int] = None,
                     status: Option[Int] = None,
                     localization: Option[String] = None)

object Operation {
  val parser: RowParser[Operation] = {
    // A null in codeoperation, datedebut, codequalitometre or codepoint fails the row, because
    // these are read without Option.
    get[Double]("codeoperation") ~
      get[DateTime]("datedebut") ~
      get[Option[DateTime]]("heuredebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[DateTime]]("heurefin") ~
      get[Option[String]]("commentaires") ~
      get[Double]("codequalitometre") ~
      get[Double]("codepoint") ~
      get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("supportbiologique") ~
      get[Option[Int]]("qualification") ~
      get[Option[Int]]("statut") ~
      get[Option[String]]("localisation") map {
      // Values bind by position in the get order. For example, "supportbiologique" lands in
      // support and "commentaires" in comment.
      case id ~ dateStart ~ hourStart ~ dateEnd ~ hourEnd ~ comment ~ qualitometer ~ point ~ producer ~ support ~
        qualification ~ status ~ localization =>
        // Arguments are passed in declaration order, so they match the pattern one for one without
        // named arguments.
        Operation(id, dateStart, hourStart, dateEnd, hourEnd, comment, qualitometer, point, producer,
          support, qualification, status, localization)
    }
  }

  /**
   * Reads {"id": operation id, "qualitometer": station id} as (operation id, station id).
   */
  val operationReads: Reads[(Int, Int)] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "qualitometer").read[Int]
    ).tupled

  /**
   * Reads the station id of {"id": station id}.
   */
  val qualitometerReads: Reads[Double] = (JsPath \ "id").read[Double]
}
