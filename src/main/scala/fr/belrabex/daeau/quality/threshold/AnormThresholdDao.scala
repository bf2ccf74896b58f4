/*
 * Reads thresholds from analyses_seuils and their per-parameter limits from
 * analyses_seuils_parametres, with each call on its own connection.
 */
package fr.belrabex.daeau.quality.threshold

import anorm._
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormThresholdDao @Inject()(implicit database: Database) extends ThresholdDao {

  override def get(code: Int): Option[Threshold] = database.withConnection { implicit c =>
    // singleOpt gives None for an unknown code and fails if two rows share it.
    SQL"select codeseuil, nom from analyses_seuils where codeseuil = $code".as(Threshold.parser.singleOpt)
  }

  override def findParameterThresholds(thresholdCode: Int): Seq[ParameterThreshold] = database.withConnection { implicit c =>
    // An unknown threshold code gives an empty Seq, not an error.
    SQL"""select codeseuil, codeparametre, codeunite, seuil1, seuil2, seuil3, seuil4
          from analyses_seuils_parametres where codeseuil = $thresholdCode""".as(ParameterThreshold.parser.*)
  }
}
