/*
 * Turns database rows with columns champ, code, libelle, commentaire, datecreation and
 * datemodification into SandreCode values through an anorm RowParser. It also reads a field and
 * code pair from JSON, and writes whole SandreCode values as JSON, with the Joda DateTime writer
 * imported above.
 */
package model

import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Writes, Reads}
import play.api.libs.json.JodaWrites._
import anorm.{ ~, RowParser }
import anorm.SqlParser.get

case class SandreCode(field: String, code: Int, name: String, comment: Option[String] = None,
                  creation: Option[DateTime] = None, updateDate: Option[DateTime] = None, wording: Option[String])

object SandreCode {
  /**
   * Columns are read in the same order as the constructor parameters, so the pattern below binds
   * them positionally.
   */
  val parser: RowParser[SandreCode] = {
      get[String]("champ") ~
      get[Int]("code") ~
      get[String]("libelle") ~
      get[Option[String]]("commentaire") ~
      get[Option[DateTime]]("datecreation") ~
      get[Option[DateTime]]("datemodification") ~
      get[Option[String]]("libelle") map {
      // Both name and wording come from the libelle column, so wording holds name's text as an
      // Option.
      case field ~ code ~ name ~ comment ~ creation ~ updateDate ~ wording =>
        SandreCode(field, code, name,
          comment, creation, updateDate, wording)
    }
  }

  /**
   * Builds a (field, code) tuple and fails if either key is missing or has the wrong type.
   */
  implicit val fieldAndCodeReads: Reads[(String, Int)] = (
    (JsPath \ "field").read[String] and
      (JsPath \ "code").read[Int]
    ).tupled

  /**
   * writeNullable leaves out the key whenever its Option is None.
   */
  implicit val sandreCodeWrites: Writes[SandreCode] = (
    (JsPath \ "field").write[String] and
      (JsPath \ "code").write[Int] and
      (JsPath \ "name").write[String] and
      (JsPath \ "comment").writeNullable[String] and
      (JsPath \ "creation").writeNullable[DateTime] and
      (JsPath \ "updateDate").writeNullable[DateTime] and
      (JsPath \ "wording").writeNullable[String]
    )(unlift(SandreCode.unapply _))
}
