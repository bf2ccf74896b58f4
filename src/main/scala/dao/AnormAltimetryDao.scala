/*
 * Looks up altitudes: the single altitude of a qualitometer or a piezometer by its code, and the
 * list of dated altimetric systems of a piezometer.
 */
package dao

import javax.inject.{Inject, Singleton}

import anorm._
import anorm.SqlParser.scalar
import dao.itf.AltimetryDao
import model.AltimetrySystem
import play.api.db.Database

@Singleton
class AnormAltimetryDao @Inject()(implicit database: Database) extends AltimetryDao {

  override def getQualitoAltitude(codeQualito: Double): Option[Double] = database.withConnection { implicit c =>
    // singleOpt gives None when no row matches and throws when several rows do. The same holds for
    // the piezometer query.
    SQL"select altitude from qualitometres where codequalitometre = $codeQualito".as(scalar[Double].singleOpt)
  }

  override def getPiezoAltitude(codePiezo: Double): Option[Double] = database.withConnection { implicit c =>
    SQL"select altitude from piezometres where codepiezometre = $codePiezo".as(scalar[Double].singleOpt)
  }

  // The label is the system's name in the SANDRE codes.
  override def getByStation(codePiezo: Double): Seq[AltimetrySystem] = database.withConnection { implicit c =>
    // The left join keeps systems whose code has no label, with a null label. Rows come in
    // increasing start date.
    SQL"""select cs.libelle, s.altitude, s.commentaire, s.datedebut from systemes_altimetriques s
          left join codes_sandre cs on (cs.champ = 'PIEZOMETRES.SYSTEMEALTIMETRIQUE' and cs.code = s.systemealtimetrique)
          where s.codepiezometre = $codePiezo order by s.datedebut""".as(AltimetrySystem.parser.*)
  }
}
