package fr.belrabex.daeau.piezometry.model.situation

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * The figures of a piezometer's measures: first date, min, max, last value, the number of measures
 * since the start of the year and the number of all measures.
 */
case class PiezometerSituationMeasures(piezometerId: Int, startDate: Option[DateTime], min: Option[Double],
                                       max: Option[Double], value: Option[Double], measuresCount: Long,
                                       allMeasuresCount: Long)

object PiezometerSituationMeasures {
  // columns are read by position
  val parser: RowParser[PiezometerSituationMeasures] = {
    get[Int](1) ~
      get[Option[DateTime]](2) ~
      get[Option[Double]](3) ~
      get[Option[Double]](4) ~
      get[Option[Double]](5) ~
      get[Long](6) ~
      get[Long](7) map {
      case piezometerId ~ startDate ~ min ~ max ~ value ~ measuresCount ~ allMeasuresCount =>
        PiezometerSituationMeasures(piezometerId, startDate, min, max, value, measuresCount, allMeasuresCount)
    }
  }
}
