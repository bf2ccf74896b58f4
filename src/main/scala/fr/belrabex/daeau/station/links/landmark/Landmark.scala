package fr.belrabex.daeau.station.links.landmark

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A landmark (repere) of a piezometer, valid from startDate to endDate (open when None). */
case class Landmark(piezoId: Int, startDate: Option[DateTime], endDate: Option[DateTime], height: Option[Double],
                    origin: Option[Int], comment: Option[String], altimetricSystemNature: Option[Int],
                    altimetricSystemDate: Option[DateTime])

object Landmark {
  // columns are read by position: codepiezometre, datedebut, datefin, hauteur, origine, commentaires,
  // naturesystemealti, datesystemealti
  val parser: RowParser[Landmark] = {
    get[Int](1) ~
      get[Option[DateTime]](2) ~
      get[Option[DateTime]](3) ~
      get[Option[Double]](4) ~
      get[Option[Int]](5) ~
      get[Option[String]](6) ~
      get[Option[Int]](7) ~
      get[Option[DateTime]](8) map {
      case piezoId ~ startDate ~ endDate ~ height ~ origin ~ comment ~ altimetricSystemNature ~ altimetricSystemDate =>
        Landmark(piezoId, startDate, endDate, height, origin, comment, altimetricSystemNature, altimetricSystemDate)
    }
  }
}
