package fr.belrabex.daeau.administration.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A setting of the platform: a name within a module, and its text value. */
case class SieauParameter(module: String, name: String, value: Option[String])

object SieauParameter {
  val parser: RowParser[SieauParameter] = {
    get[String]("module") ~ get[String]("identifiant") ~ get[Option[String]]("valeur") map {
      case module ~ name ~ value => SieauParameter(module, name, value)
    }
  }
}
