/*
 * Reads one aggregate measure row of chroniques by column name.
 */
package fr.belrabex.daeau.piezometry.model.measure

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A row of chroniques: typecumul 0 holds the maxima, 1 the minima. */
case class PiezometerChronicMeasure(piezoId: Long, dataType: Int, cumulType: Int, date: DateTime,
                                    value: Option[Double], NGF: Option[Double])

object PiezometerChronicMeasure {
  val parser: RowParser[PiezometerChronicMeasure] = {
    // Only valeurmesure and valeurngf may be NULL and become None; a NULL id, type, cumul type or
    // date fails the parse.
    get[Long]("codepiezometre") ~
      get[Int]("typeid") ~
      get[Int]("typecumul") ~
      get[DateTime]("datemesure") ~
      get[Option[Double]]("valeurmesure") ~
      get[Option[Double]]("valeurngf") map {
      case piezoId ~ dataType ~ cumulType ~ date ~ value ~ ngf =>
        PiezometerChronicMeasure(piezoId, dataType, cumulType, date, value, ngf)
    }
  }
}
