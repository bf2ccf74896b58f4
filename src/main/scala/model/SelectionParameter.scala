/*
 * Builds a SelectionParameter from a row of analyses_parametres_selections read by column name,
 * and reads a selection code from a JSON message.
 */
package model

import anorm.SqlParser._
import anorm._
import play.api.libs.json._

/**
 * A parameter of a selection (analyses_parametres_selections), numbered within its selection.
 */
case class SelectionParameter(code: String,
                              num: Int,
                              parameterCode: Option[String],
                              unitCode: Option[String],
                              listType: Option[Double])

object SelectionParameter {
  /**
   * Only code and num must be non-null; a NULL in either fails the row, while a NULL in the other
   * three columns gives None.
   */
  val parser: RowParser[SelectionParameter] = {
    get[String]("code") ~
      get[Int]("num") ~
      get[Option[String]]("codeparametre") ~
      get[Option[String]]("codeunite") ~
      get[Option[Double]]("typeliste") map {
      case code ~ num ~ parameterCode ~ unitCode ~ listType => SelectionParameter(code, num, parameterCode, unitCode, listType)
    }
  }

  /**
   * Reads the selection code of {"code": code}.
   */
  val codeRead: Reads[String] = (JsPath \ "code").read[String]
}
