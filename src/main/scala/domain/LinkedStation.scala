package domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
  * Link between two stations (lien_stations)
  *
  * @param parentStationCode   Station code (idstation)
  * @param parentStationType   Station type (typestation)
  * @param childrenStationCode Linked station code (idstationliee)
  * @param childrenStationType Linked station type (typestationliee)
  * @param linkType            Link type (typelien)
  */
case class LinkedStation(parentStationCode: String,
                         parentStationType: Int,
                         childrenStationCode: String,
                         childrenStationType: Int,
                         linkType: Option[String]
                        )

object LinkedStation {
  val parser: RowParser[LinkedStation] = {
    get[String]("idstation") ~ get[Int]("typestation") ~ get[String]("idstationliee") ~
      get[Int]("typestationliee") ~ get[Option[String]]("typelien") map {
      case parentStationCode ~ parentStationType ~ childrenStationCode ~ childrenStationType ~ linkType =>
        LinkedStation(parentStationCode, parentStationType, childrenStationCode, childrenStationType, linkType)
    }
  }
}
