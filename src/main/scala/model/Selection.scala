package model

import anorm.SqlParser._
import anorm._
import play.api.libs.json._

/**
 * A selection of parameters (analyses_parametres_selections_titre); a selection may be the child of another.
 */
case class Selection(code: String,
                     name: Option[String],
                     listType: Option[Double],
                     parentCode: Option[String],
                     default: Option[Boolean])

object Selection {
  val parser: RowParser[Selection] = {
    get[String]("code") ~
      get[Option[String]]("nom") ~
      get[Option[Double]]("typeliste") ~
      get[Option[String]]("codeparent") ~
      get[Option[Boolean]]("defaut") map {
      case code ~ name ~ listType ~ parentCode ~ default => Selection(code, name, listType, parentCode, default)
    }
  }

  implicit val writes: OWrites[Selection] = Json.writes[Selection]

  /**
   * Reads the list type of {"listType": type}; without it, every selection is wanted.
   */
  val typeRead: Reads[Option[Double]] = (JsPath \ "listType").readNullable[Double]
}
