/*
 * Maps nature rows from SQL to Nature with Anorm, writes a Nature as JSON with Play, and reads
 * back only its integer code from JSON.
 */
package model

import anorm.SqlParser._
import anorm._
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json.{JsPath, Reads, Writes}

case class Nature(libelle: String, mnemo: Option[String], code: Int = 0)

object Nature {

  /**
   * The SQL column "mnemonique" fills mnemo, and a NULL value there becomes None.
   */
  val parser: RowParser[Nature] = {
    get[String]("libelle") ~
      get[Option[String]]("mnemonique") ~
      get[Int]("code") map {
      case libelle ~ mnemo ~ code =>
        Nature(libelle, mnemo, code)
    }
  }

  /**
   * When mnemo is None, the "mnemo" key is left out of the JSON.
   */
  implicit val natureWrites: Writes[Nature] = (
    (JsPath \ "libelle").write[String] and
      (JsPath \ "mnemo").writeNullable[String] and
      (JsPath \ "code").write[Int]
  )(unlift(Nature.unapply))

  /**
   * Reads only the "code" field as an Int, not a whole Nature, and is not implicit, so callers
   * must pass it explicitly.
   */
  val natureReads: Reads[Int] = (JsPath \ "code").read[Int]
}
