/*
 * Turns an iaeau_modeles row into IAEauModel. Only nom may be null; a null in any of the other
 * four columns makes the parse throw.
 */
package fr.belrabex.daeau.iaeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A forecast model of a station (iaeau_modeles), e.g. typeModel METEO_NAPPES. */
case class IAEauModel(idModel: Long, stationId: Int, stationType: String, typeModel: String, name: Option[String])

object IAEauModel {
  val parser: RowParser[IAEauModel] = {
    get[Long]("idmodele") ~ get[Int]("idstation") ~ get[String]("typestation") ~ get[String]("typemodele") ~
      get[Option[String]]("nom") map {
      case idModel ~ stationId ~ stationType ~ typeModel ~ name => IAEauModel(idModel, stationId, stationType, typeModel, name)
    }
  }
}
