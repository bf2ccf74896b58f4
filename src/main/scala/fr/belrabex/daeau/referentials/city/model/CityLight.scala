package fr.belrabex.daeau.referentials.city.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A town (communes): its INSEE code and name. */
case class CityLight(code: String, name: Option[String])

object CityLight {
  val parser: RowParser[CityLight] = get[String]("codecommune") ~ get[Option[String]]("nom") map {
    case code ~ name => CityLight(code, name)
  }
}
