/*
 * Loads contributor links for a piezometer or a qualitometer station, joining each link table with
 * INTERVENANTS to add the contributor name. Both queries bind the station id as a parameter, order
 * links by start date with the newest first, and let the model parsers map every row.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.ContributorLinkDao
import fr.belrabex.rabbitmq.util.LogUtil
import model.{PiezometerContributorLink, QualitometerContributorLinkOutput}
import play.api.db.Database

class AnormContributorLinkDao @Inject()(implicit logUtil: LogUtil, database: Database) extends ContributorLinkDao {
  override def getByStationPiezo(idPiezometer : Int) : Seq[PiezometerContributorLink] = {
    database.withConnection { implicit c =>
      // CodeIntervenant is qualified because both joined tables carry it, and an unknown station
      // yields an empty Seq.
      SQL"""SELECT LIEN_PIEZO_INTERVENANTS.CodeIntervenant,
            Nom,
            ReferenceInterne,
            TypeIntervenant,
            codepiezometre,
            datedebut,
            datefin
            FROM LIEN_PIEZO_INTERVENANTS, INTERVENANTS
            WHERE LIEN_PIEZO_INTERVENANTS.CodeIntervenant = INTERVENANTS.CodeIntervenant AND LIEN_PIEZO_INTERVENANTS.CodePiezometre=$idPiezometer
            ORDER BY LIEN_PIEZO_INTERVENANTS.DateDebut DESC""".
        as(PiezometerContributorLink.parser *)
    }
  }

  override def getByStationQualito(idQualitometer : Int) : Seq[QualitometerContributorLinkOutput] = {
    database.withConnection { implicit c =>
      // This is the same join as the piezometer query, written with the aliases lq and i and keyed
      // on codequalitometre.
      SQL"""SELECT lq.codequalitometre,
            lq.CodeIntervenant,
            i.Nom,
            lq.ReferenceInterne,
            lq.typeIntervenant,
            lq.datedebut,
            lq.datefin
            FROM LIEN_QUALITO_INTERVENANTS lq, INTERVENANTS i
            WHERE lq.CodeIntervenant = i.CodeIntervenant AND lq.codequalitometre=$idQualitometer
            ORDER BY lq.DateDebut DESC"""
        .as(QualitometerContributorLinkOutput.parser *)
    }
  }
}
