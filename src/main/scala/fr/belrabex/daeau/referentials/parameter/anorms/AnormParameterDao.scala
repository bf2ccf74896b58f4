/*
 * Reads quality parameters from analyses_parametres, either one by code or all sorted by code,
 * with each call on its own connection.
 */
package fr.belrabex.daeau.referentials.parameter.anorms

import anorm._
import fr.belrabex.daeau.referentials.parameter.domain.ParameterLight
import fr.belrabex.daeau.referentials.parameter.itf.ParameterDao
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormParameterDao @Inject()(implicit database: Database) extends ParameterDao {

  override def get(code: String): Option[ParameterLight] = database.withConnection { implicit c =>
    // nom is mandatory in ParameterLight, so a parameter with a NULL name fails here rather than
    // giving None.
    SQL"select code, nom, libellecourt from analyses_parametres where code = $code".as(ParameterLight.parser.singleOpt)
  }

  override def getAllLight(): Seq[ParameterLight] = database.withConnection { implicit c =>
    SQL"select code, nom, libellecourt from analyses_parametres order by code".as(ParameterLight.parser.*)
  }
}
