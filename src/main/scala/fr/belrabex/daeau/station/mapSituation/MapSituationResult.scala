package fr.belrabex.daeau.station.mapSituation

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** The indicator of a map situation for a station at a date: its trend and the threshold it reached. */
case class MapSituationResult(idSituation: Long, stationId: Int, indicatorDate: Option[DateTime],
                              trendColor: Option[String], trendLabel: Option[String], thresholdName: Option[String])

object MapSituationResult {
  val parser: RowParser[MapSituationResult] = {
    get[Long]("idsituation") ~
      get[Int]("idstation") ~
      get[Option[DateTime]]("dateindicateur") ~
      get[Option[String]]("couleurtendance") ~
      get[Option[String]]("libelletendance") ~
      get[Option[String]]("nomseuil") map {
      case idSituation ~ stationId ~ indicatorDate ~ trendColor ~ trendLabel ~ thresholdName =>
        MapSituationResult(idSituation, stationId, indicatorDate, trendColor, trendLabel, thresholdName)
    }
  }
}
