/*
 * Pairs a measure date with its value, read from the date and valeur columns; only the value may
 * be null.
 */
package fr.belrabex.daeau.station.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

case class MeasureDate(date: DateTime, value: Option[Double])

object MeasureDate {
  val parser: RowParser[MeasureDate] = get[DateTime]("date") ~ get[Option[Double]]("valeur") map {
    case date ~ value => MeasureDate(date, value)
  }
}
