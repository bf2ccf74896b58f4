package fr.belrabex.daeau.station.links.altimetrySystem

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** An altimetric system of a piezometer, valid from startDate to endDate (open when None). */
case class AltimetrySystem(piezoId: Int, natureCode: Option[Int], startDate: Option[DateTime],
                           endDate: Option[DateTime], altitude: Option[Double], altimetricSystem: Option[Int],
                           productionMode: Option[Int], comment: Option[String])

object AltimetrySystem {
  // columns are read by position: codepiezometre, codenature, datedebut, datefin, altitude,
  // systemealtimetrique, modeobtention, commentaire
  val parser: RowParser[AltimetrySystem] = {
    get[Int](1) ~
      get[Option[Int]](2) ~
      get[Option[DateTime]](3) ~
      get[Option[DateTime]](4) ~
      get[Option[Double]](5) ~
      get[Option[Int]](6) ~
      get[Option[Int]](7) ~
      get[Option[String]](8) map {
      case piezoId ~ natureCode ~ startDate ~ endDate ~ altitude ~ altimetricSystem ~ productionMode ~ comment =>
        AltimetrySystem(piezoId, natureCode, startDate, endDate, altitude, altimetricSystem, productionMode, comment)
    }
  }
}
