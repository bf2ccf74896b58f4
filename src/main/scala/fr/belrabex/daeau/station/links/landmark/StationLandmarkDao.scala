/*
 * Computes, in one query, the level of the latest landmark and the ground altitude of the latest
 * altimetric system for each requested piezometer that exists in piezometres; Guice binds the
 * trait to the Anorm class.
 */
package fr.belrabex.daeau.station.links.landmark

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormStationLandmarkDao])
trait StationLandmarkDao {
  def getChartLandmarks(ids: Seq[Int]): Seq[ChartLandmark]
}

@Singleton
class AnormStationLandmarkDao @Inject()(implicit database: Database) extends StationLandmarkDao {
  override def getChartLandmarks(ids: Seq[Int]): Seq[ChartLandmark] =
    // An empty list returns at once, without opening a connection or building an empty in-list.
    if (ids.isEmpty) Seq()
    else database.withConnection { implicit c =>
      // Each lateral join keeps the row with the latest datedebut, with null dates last, and the
      // left joins keep a piezometer that has no landmark or no system; for example, hauteur 1.2
      // and altitude 100 give lastlandmark 101.2, and a missing side makes it None.
      SQL"""select p.id, l.hauteur + a.altitude as lastlandmark, a.altitude as groundrefalti
            from (select distinct codepiezometre as id from piezometres where codepiezometre in ($ids)) p
            left join lateral (select hauteur from reperes r where r.codepiezometre = p.id
                               order by r.datedebut desc nulls last limit 1) l on true
            left join lateral (select altitude from systemes_altimetriques s where s.codepiezometre = p.id
                               order by s.datedebut desc nulls last limit 1) a on true
            order by p.id""".as(ChartLandmark.parser.*)
    }
}
