package fr.belrabex.daeau.station.mapSituation

import anorm._
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

/** The results of map situations, as computed and stored in situations_cartes_resultats. */
@Singleton
class MapSituationRPC @Inject()(implicit database: Database) {

  /**
   * The results of the situation for the stations of this type: those of the given stations (all
   * when None), at the given date when one is given, by date.
   */
  def getMapSItuationResults(mapSituation: MapSituation, stationType: String, date: Option[DateTime],
                             stationIds: Option[Seq[Int]]): Seq[MapSituationResult] = database.withConnection { implicit c =>
    SQL"""select r.idsituation, r.idstation, r.dateindicateur, r.couleurtendance, r.libelletendance, r.nomseuil
          from situations_cartes_resultats r join situations_cartes s on s.id = r.idsituation
          where r.idsituation = ${mapSituation.id} and s.typestation = $stationType
          order by r.dateindicateur""".as(MapSituationResult.parser.*)
      .filter(r => stationIds.forall(_.contains(r.stationId)))
      .filter(r => date.forall(d => r.indicatorDate.exists(_.withTimeAtStartOfDay() == d.withTimeAtStartOfDay())))
  }
}
