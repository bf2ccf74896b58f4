package fr.belrabex.daeau.referentials.parameter.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A quality parameter (analyses_parametres): its SANDRE code, name and short label. */
case class ParameterLight(code: String, name: String, shortLabel: Option[String])

object ParameterLight {
  val parser: RowParser[ParameterLight] = get[String]("code") ~ get[String]("nom") ~ get[Option[String]]("libellecourt") map {
    case code ~ name ~ shortLabel => ParameterLight(code, name, shortLabel)
  }
}
