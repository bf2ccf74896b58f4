/*
 * Holds a water-mass link as three optional strings and parses it from a row's code_me, libelle
 * and code_europeen columns with Anorm.
 */
package model

import anorm._
import anorm.SqlParser.get

case class WaterMassLinkPiezometer(codeMe: Option[String],
                                    label: Option[String],
                                    codeEu: Option[String])

/**
  * Piezometer model companion object
  */
object WaterMassLinkPiezometer {

  /**
    * Parser
    */
  val parser: RowParser[WaterMassLinkPiezometer] = {
    // A column holding SQL NULL becomes None instead of failing the row.
    get[Option[String]]("code_me") ~
    get[Option[String]]("libelle") ~
    get[Option[String]]("code_europeen") map {
      case codeMe ~ label ~ codeEu =>
        WaterMassLinkPiezometer(codeMe, label, codeEu)
    }
  }

}
