package fr.belrabex.daeau.station.threshold

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A threshold of a station (seuils_stations). value holds all year; a month value, when set,
 * replaces it for that month. code is the code of the station it belongs to.
 */
case class StationThreshold(id: Long, stationType: String, code: Option[String], name: Option[String],
                            value: Option[Double], color: Option[Double], isOverrunThreshold: Option[String],
                            monthValues: Seq[Option[Double]])

object StationThreshold {
  val parser: RowParser[StationThreshold] = {
    get[Long]("codeseuil") ~
      get[String]("typestation") ~
      get[Option[String]]("codestation") ~
      get[Option[String]]("titre") ~
      get[Option[Double]]("valeur") ~
      get[Option[Double]]("couleur") ~
      get[Option[String]]("seuildepassement") ~
      get[Option[Double]]("mois_01") ~ get[Option[Double]]("mois_02") ~ get[Option[Double]]("mois_03") ~
      get[Option[Double]]("mois_04") ~ get[Option[Double]]("mois_05") ~ get[Option[Double]]("mois_06") ~
      get[Option[Double]]("mois_07") ~ get[Option[Double]]("mois_08") ~ get[Option[Double]]("mois_09") ~
      get[Option[Double]]("mois_10") ~ get[Option[Double]]("mois_11") ~ get[Option[Double]]("mois_12") map {
      case id ~ stationType ~ code ~ name ~ value ~ color ~ isOverrunThreshold ~ m01 ~ m02 ~ m03 ~ m04 ~ m05 ~ m06 ~
        m07 ~ m08 ~ m09 ~ m10 ~ m11 ~ m12 =>
        StationThreshold(id, stationType, code, name, value, color, isOverrunThreshold,
          Seq(m01, m02, m03, m04, m05, m06, m07, m08, m09, m10, m11, m12))
    }
  }
}
