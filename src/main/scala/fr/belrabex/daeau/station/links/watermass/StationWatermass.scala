package fr.belrabex.daeau.station.links.watermass

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** The link of a station to a water mass. */
case class StationWatermass(idStation: Double, watermassCode: String)

object StationWatermass {
  val parser: RowParser[StationWatermass] = get[Double]("idstation") ~ get[String]("code_me") map {
    case idStation ~ watermassCode => StationWatermass(idStation, watermassCode)
  }
}
