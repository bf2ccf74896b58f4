/*
 * Reads from the database, through Anorm, the lowest and highest daily peak level recorded for one
 * piezometer id. Each day's peak prefers the corrected value over the raw one and is rounded to
 * two decimals.
 */
package model.bookmark.piezo

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import fr.belrabex.rabbitmq.util.LogUtil
import play.api.db.Database

class AnormPiezoBookmarkExportDao @Inject()(implicit db: Database, logUtil: LogUtil)
  extends PiezoBookmarkExportDao {

  override def getMinMaxHisto(id: Int): Option[(Double, Double)] = db.withConnection{ implicit c =>
    val parser = get[Option[Double]](1) ~ get[Option[Double]](2)
    SQL"""
              select min(a.valeur), max(a.valeur) from (
             select DATE_TRUNC('day', datemesure) + '12:00:00' as day, round(max(coalesce(valeurngfcorrigee, valeurngf))::numeric, 2) valeur from chroniques_brutes WHERE codepiezometre = $id AND typeid = -1
                     group by day order by day) a
           """.as(parser.*).headOption
      .filter{case a ~b => a.isDefined && b.isDefined}
      .map{case a ~b => (a.get, b.get)}
  }

}
