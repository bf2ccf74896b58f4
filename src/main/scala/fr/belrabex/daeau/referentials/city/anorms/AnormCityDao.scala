/*
 * Reads towns from communes as CityLight values, with one connection per call.
 */
package fr.belrabex.daeau.referentials.city.anorms

import anorm._
import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.referentials.city.model.CityLight
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormCityDao @Inject()(implicit database: Database) extends CityDao {

  override def get(code: String): Option[CityLight] = database.withConnection { implicit c =>
    // Gives None when no town has the code, and fails in singleOpt when two rows share it.
    SQL"select codecommune, nom from communes where codecommune = $code".as(CityLight.parser.singleOpt)
  }

  override def getAllLight(): Seq[CityLight] = database.withConnection { implicit c =>
    // An empty communes table gives an empty Seq.
    SQL"select codecommune, nom from communes order by codecommune".as(CityLight.parser.*)
  }
}
