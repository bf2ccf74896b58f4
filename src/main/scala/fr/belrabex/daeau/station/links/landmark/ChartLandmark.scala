package fr.belrabex.daeau.station.links.landmark

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * What a chart of a piezometer needs: the level of its last landmark (its height above the ground
 * plus the ground altitude) and the ground altitude of its last altimetric system.
 */
case class ChartLandmark(id: Int, lastlandmark: Option[Double], groundRefAlti: Option[Double])

object ChartLandmark {
  val parser: RowParser[ChartLandmark] = get[Int]("id") ~ get[Option[Double]]("lastlandmark") ~ get[Option[Double]]("groundrefalti") map {
    case id ~ lastlandmark ~ groundRefAlti => ChartLandmark(id, lastlandmark, groundRefAlti)
  }
}
