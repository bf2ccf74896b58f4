/*
 * Reads hydrometric stations from stations_hydro, one by id or several by ids, always selecting
 * the same column list.
 */
package fr.belrabex.daeau.hydrometry.anorms

import anorm._
import fr.belrabex.daeau.hydrometry.itf.HydrologicalStationDao
import fr.belrabex.daeau.hydrometry.model.HydrologicalStation
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormHydrologicalStationDao @Inject()(implicit database: Database) extends HydrologicalStationDao {

  private val columns = "codestation, code, nom, codecommune, x, y, typeprojection"

  override def get(id: Double): Option[HydrologicalStation] = database.withConnection { implicit c =>
    // #$ splices columns into the SQL text as is, not as a bound value, so the list must match the
    // names HydrologicalStation.parser reads.
    SQL"select #$columns from stations_hydro where codestation = $id".as(HydrologicalStation.parser.singleOpt)
  }

  override def getAll(ids: Seq[Double]): Seq[HydrologicalStation] =
    // An empty id list returns at once without opening a connection.
    if (ids.isEmpty) Seq()
    else database.withConnection { implicit c =>
      SQL"select #$columns from stations_hydro where codestation in ($ids) order by codestation".as(HydrologicalStation.parser.*)
    }
}
