/*
 * Reads the links between piezometers and networks from lien_piezo_reseaux with Anorm, and each
 * method borrows a connection from the injected Play Database for a single query. Rows are parsed
 * with PiezometerNetworkLink.parser, except in the per-station lookup, which joins reseaux to add
 * the network label and mnemonic and parses with PiezometerNetworkLinkOutput.parser.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.PiezometerNetworkLinkDao
import fr.belrabex.rabbitmq.util.LogUtil
import model.PiezometerNetworkLink
import model.piezometer.PiezometerNetworkLinkOutput
import play.api.db.Database

class AnormPiezometerNetworkLinkDao @Inject()(implicit logUtil: LogUtil,
                                              database: Database) extends PiezometerNetworkLinkDao {

  override def getAll(): Seq[PiezometerNetworkLink] = {
    database.withConnection { implicit c =>
      SQL"""select * from lien_piezo_reseaux""".as(PiezometerNetworkLink.parser.*)
    }
  }

  override def getByStation(idPiezometer : Int) : Seq[PiezometerNetworkLinkOutput] = {
    database.withConnection { implicit c =>
      // The interpolated id is sent as a bound parameter, and a station with no links gives an
      // empty Seq rather than an error.
      SQL"""select lpr.codepiezometre, lpr.codereseau, r.libelle, lpr.datedebut, lpr.datefin, r.mnemonique
                 from lien_piezo_reseaux lpr join reseaux r on (lpr.codereseau = r.codereseau) where codepiezometre=$idPiezometer;""".as(PiezometerNetworkLinkOutput.parser.*)
    }
  }

  override def getByNetwork(idNetwork : Int) : Seq[PiezometerNetworkLink] = {
    database.withConnection { implicit c =>
      SQL"""select * from lien_piezo_reseaux where codereseau=$idNetwork""".as(PiezometerNetworkLink.parser.*)
    }
  }

}
