/*
 * Maps a row of lien_piezo_reseaux to PiezometerNetworkLink.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * A piezometer's membership of a network (lien_piezo_reseaux).
 */
case class PiezometerNetworkLink(idPiezo: Int, idNetwork: Int, startDate: Option[DateTime], endDate: Option[DateTime])

object PiezometerNetworkLink {

  val parser: RowParser[PiezometerNetworkLink] = {
    // The piezometer and network codes must be non-null, while a null start or end date becomes
    // None.
    get[Int]("codepiezometre") ~
      get[Int]("codereseau") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") map {
      case idPiezo ~ idNetwork ~ startDate ~ endDate => PiezometerNetworkLink(idPiezo, idNetwork, startDate, endDate)
    }
  }
}
