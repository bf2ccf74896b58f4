/*
 * Reads platform settings from the parametres table, one row per name within a module.
 */
package fr.belrabex.daeau.administration.anorms

import anorm._
import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.administration.model.SieauParameter
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormSieauParametersDao @Inject()(implicit database: Database) extends SieauParametersDao {

  override def get(name: String, module: String): Option[SieauParameter] = database.withConnection { implicit c =>
    // singleOpt gives None when no row matches and raises an error when several rows share the
    // name and module.
    SQL"select module, identifiant, valeur from parametres where identifiant = $name and module = $module"
      .as(SieauParameter.parser.singleOpt)
  }

  override def getString(name: String, module: String): Option[String] = get(name, module).flatMap(_.value)
}
