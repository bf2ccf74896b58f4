/*
 * Reads situations_cartes rows with an Anorm parser and copies each one field by field into a
 * MapSituation.
 */
package fr.belrabex.daeau.piezometry.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.station.mapSituation.MapSituation

/** A row of situations_cartes. */
case class MapSituationDb(id: Long, name: Option[String], stationType: String, indicatorType: Option[String]) {
  def toMapSituation: MapSituation = MapSituation(id, name, stationType, indicatorType)
}

object MapSituationDb {
  val parser: RowParser[MapSituationDb] = {
    // typestation is read as a plain String, so a NULL there fails the parse, while a NULL nom or
    // typeindicateur becomes None.
    get[Long]("id") ~ get[Option[String]]("nom") ~ get[String]("typestation") ~ get[Option[String]]("typeindicateur") map {
      case id ~ name ~ stationType ~ indicatorType => MapSituationDb(id, name, stationType, indicatorType)
    }
  }
}
