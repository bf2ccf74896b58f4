package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A station's membership of a network, read from a station-network link table.
 */
case class QualitometerNetworkLink(idQualitometer: Double, idNetwork: Int)

object QualitometerNetworkLink {

  val parser: RowParser[QualitometerNetworkLink] = {
    get[Double]("codequalitometre") ~
      get[Int]("codereseau") map {
      case idQualitometer ~ idNetwork => QualitometerNetworkLink(idQualitometer, idNetwork)
    }
  }
}
