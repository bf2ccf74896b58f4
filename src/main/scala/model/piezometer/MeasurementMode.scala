/*
 * Builds a MeasurementMode, a piezometer's measurement method and periodicity over a period, from
 * a database row read by column name.
 */
package model.piezometer

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * How and how often a piezometer is measured over a period (modes_mesures), with the labels of
 * its method and periodicity codes.
 */
case class MeasurementMode(method: Option[Int],
                           methodLabel: Option[String],
                           periodicity: Option[Int],
                           periodicityLabel: Option[String],
                           startDate: DateTime,
                           endDate: Option[DateTime],
                           comment: Option[String],
                           waterTableDepth: Option[Double])

object MeasurementMode {

  /**
   * The query must name its columns exactly as here. Only datedebut must be non-null; a NULL there
   * fails the row, while a NULL anywhere else gives None.
   */
  val parser: RowParser[MeasurementMode] = {
    get[Option[Int]]("methode") ~
      get[Option[String]]("libelle") ~
      get[Option[Int]]("periodicite") ~
      get[Option[String]]("commentaire") ~
      get[DateTime]("datedebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[String]]("commentaires") ~
      get[Option[Double]]("profondeurnappe") map {
      // The pattern binds values in the chain's order, so adding a column means changing the
      // chain, the pattern and the constructor call together.
      case method ~ methodLabel ~ periodicity ~ periodicityLabel ~ startDate ~ endDate ~ comment ~ waterTableDepth =>
        MeasurementMode(method, methodLabel, periodicity, periodicityLabel, startDate, endDate, comment, waterTableDepth)
    }
  }
}
