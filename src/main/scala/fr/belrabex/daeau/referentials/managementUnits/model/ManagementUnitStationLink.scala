package fr.belrabex.daeau.referentials.managementUnits.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A station linked to a management unit (aep_uge_stations). stationType 1 piezometer, 2 hydrometric
 * station, 4 pluviometer; real and previ tell whether its measures are used for the past and the
 * forecast, with their coefficients.
 */
case class ManagementUnitStationLink(managementCode: Long, stationType: Int, stationId: Long, real: Option[Boolean],
                                     previ: Option[Boolean], coeffReal: Option[Double], coeffPrevi: Option[Double])

object ManagementUnitStationLink {
  val parser: RowParser[ManagementUnitStationLink] = {
    get[Long]("codeuge") ~ get[Int]("typestation") ~ get[Long]("idstation") ~ get[Option[Boolean]]("reel") ~
      get[Option[Boolean]]("previ") ~ get[Option[Double]]("coeffreel") ~ get[Option[Double]]("coeffprevi") map {
      case managementCode ~ stationType ~ stationId ~ real ~ previ ~ coeffReal ~ coeffPrevi =>
        ManagementUnitStationLink(managementCode, stationType, stationId, real, previ, coeffReal, coeffPrevi)
    }
  }
}
