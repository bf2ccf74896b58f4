/*
 * Loads every threshold of seuils_stations whose typestation equals the given type; select * suits
 * the parser because StationThreshold.parser reads its columns by name, so extra columns are
 * ignored.
 */
package fr.belrabex.daeau.station.anorms

import anorm._
import fr.belrabex.daeau.station.itf.StationThresholdDao
import fr.belrabex.daeau.station.threshold.StationThreshold
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormStationThresholdDao @Inject()(implicit database: Database) extends StationThresholdDao {

  override def getAllStationThresholds(stationType: String): Seq[StationThreshold] = database.withConnection { implicit c =>
    SQL"select * from seuils_stations where typestation = $stationType".as(StationThreshold.parser.*)
  }
}
