package fr.belrabex.daeau.station.links.stationlink

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
  * Link between two stations (lien_stations)
  *
  * @param idStation         Station code (idstation)
  * @param stationType       Station type (typestation)
  * @param idLinkedStation   Linked station code (idstationliee)
  * @param linkedStationType Linked station type (typestationliee)
  */
case class StationLink(idStation: String,
                       stationType: Int,
                       idLinkedStation: String,
                       linkedStationType: Int
                      )

object StationLink {
  val parser: RowParser[StationLink] = {
    get[String]("idstation") ~ get[Int]("typestation") ~ get[String]("idstationliee") ~
      get[Int]("typestationliee") map {
      case idStation ~ stationType ~ idLinkedStation ~ linkedStationType =>
        StationLink(idStation, stationType, idLinkedStation, linkedStationType)
    }
  }
}
