/*
 * Turns a query row's numprelevement and datedebut columns into a Sample, failing that row if
 * either column is missing or unconvertible.
 */
package model.searchAnalysis

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

case class Sample(id: Double, dateStart: DateTime)

object Sample {
  val parser: RowParser[Sample] =
    get[Double]("numprelevement") ~
      get[DateTime]("datedebut") map {
      case id ~ dateStart =>
        Sample(id, dateStart)
    }
}
