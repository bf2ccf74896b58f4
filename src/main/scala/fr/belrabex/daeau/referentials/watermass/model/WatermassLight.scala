package fr.belrabex.daeau.referentials.watermass.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A water mass (masses_eaux): its code and label. */
case class WatermassLight(id: String, name: Option[String])

object WatermassLight {
  val parser: RowParser[WatermassLight] = get[String]("code_me") ~ get[Option[String]]("libelle") map {
    case id ~ name => WatermassLight(id, name)
  }
}
