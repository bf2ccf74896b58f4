package fr.belrabex.daeau.referentials.parameter.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A parameter of a selection of parameters (analyses_parametres_selections: code, codeparametre). */
case class SelectionParameter(selectionCode: String, parameter: Option[String])

object SelectionParameter {
  val parser: RowParser[SelectionParameter] = get[String]("code") ~ get[Option[String]]("codeparametre") map {
    case selectionCode ~ parameter => SelectionParameter(selectionCode, parameter)
  }
}
