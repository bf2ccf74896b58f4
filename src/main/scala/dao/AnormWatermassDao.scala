/*
 * Looks up the water mass linked to a piezometer or qualitometer station by joining that station
 * type's link table to MASSES_EAUX on Code_ME, and each call borrows its own connection.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.WatermassDao
import model.{WaterMassLinkPiezometer, WaterMassLinkQualitometer}
import play.api.db.Database

class AnormWatermassDao  @Inject()(database: Database) extends WatermassDao {

  override def getByStationPiezo(codePiezo: Double): Option[WaterMassLinkPiezometer] = {
    database.withConnection { implicit c =>
      // LIMIT 1 is needed because singleOpt fails on more than one row; with no ORDER BY, which of
      // several linked masses is returned is not defined, and no link gives None.
      SQL"""SELECT LIEN_PIEZO_MASSE_EAU.Code_ME, Libelle, code_europeen FROM LIEN_PIEZO_MASSE_EAU, MASSES_EAUX
           WHERE LIEN_PIEZO_MASSE_EAU.Code_Me = MASSES_EAUX.Code_ME AND CodePiezometre=$codePiezo LIMIT 1"""
        .as(WaterMassLinkPiezometer.parser.singleOpt)
    }
  }

  override def getByStationQualito(codeQualito: Double): Option[WaterMassLinkQualitometer] = {
    database.withConnection { implicit c =>
      SQL"""SELECT LIEN_QUALITO_MASSE_EAU.Code_ME, Libelle, code_europeen FROM LIEN_QUALITO_MASSE_EAU, MASSES_EAUX
           WHERE LIEN_QUALITO_MASSE_EAU.Code_Me = MASSES_EAUX.Code_ME AND CodeQualitometre=$codeQualito LIMIT 1"""
        .as(WaterMassLinkQualitometer.parser.singleOpt)
    }
  }
}
