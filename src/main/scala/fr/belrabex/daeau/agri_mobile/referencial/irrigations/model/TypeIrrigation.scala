/*
 * Models an irrigation mode with its Anorm row parser and its JSON writer.
 */
package fr.belrabex.daeau.agri_mobile.referencial.irrigations.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Writes}

/**
 * An irrigation mode (agri_usages_modes_irrigation).
 */
case class TypeIrrigation(id: Long, name: Option[String])

object TypeIrrigation {
  val parser: RowParser[TypeIrrigation] = {
    get[Long]("id") ~ get[Option[String]]("libelle") map {
      case id ~ name => TypeIrrigation(id, name)
    }
  }

  /**
   * A None name is left out of the JSON, so a mode without libelle is written as {"id": 3}.
   */
  implicit val writer: Writes[TypeIrrigation] = Json.writes[TypeIrrigation]
}
