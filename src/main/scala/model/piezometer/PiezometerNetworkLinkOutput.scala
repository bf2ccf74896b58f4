/*
 * Builds a piezometer's link to a network, with its dates, label and mnemonic, from a row read by
 * column name.
 */
package model.piezometer

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/**
 * A piezometer's membership of a network, with the network's label and mnemonic.
 */
case class PiezometerNetworkLinkOutput(idPiezo: Int, idNetwork: Int, networkLabel: Option[String],
                                       startDate: Option[DateTime], endDate: Option[DateTime],
                                       networkMnemonic: Option[String])

object PiezometerNetworkLinkOutput {

  /**
   * codepiezometre and codereseau must be non-null integers, or the row fails to parse; the label,
   * both dates and the mnemonic become None when NULL.
   */
  val parser: RowParser[PiezometerNetworkLinkOutput] = {
    get[Int]("codepiezometre") ~
      get[Int]("codereseau") ~
      get[Option[String]]("libelle") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[String]]("mnemonique") map {
      case idPiezo ~ idNetwork ~ networkLabel ~ startDate ~ endDate ~ networkMnemonic =>
        PiezometerNetworkLinkOutput(idPiezo, idNetwork, networkLabel, startDate, endDate, networkMnemonic)
    }
  }
}
