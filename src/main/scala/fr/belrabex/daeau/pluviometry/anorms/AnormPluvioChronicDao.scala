/*
 * Reads a pluviometer's measures of one data type from chroniques_pluvio, ordered by date, with
 * optional date bounds.
 */
package fr.belrabex.daeau.pluviometry.anorms

import anorm._
import fr.belrabex.daeau.pluviometry.itf.PluvioChronicDao
import fr.belrabex.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormPluvioChronicDao @Inject()(implicit database: Database) extends PluvioChronicDao {
  override def getMeasures(stationId: Int, dataType: Int, startDate: Option[DateTime],
                           endDate: Option[DateTime]): Seq[PluvioChronicMeasure] = database.withConnection { implicit c =>
    // Each bound is passed twice. When it is None, the ::timestamp cast gives the NULL a type and
    // makes the test true, which leaves that side open. With only endDate set, just datemesure <=
    // end applies; both ends are inclusive.
    SQL"""select codepluviometre, typeid, datemesure, valeur, pointinitial, statut, qualification from chroniques_pluvio
          where codepluviometre = $stationId and typeid = $dataType
            and (${startDate.map(_.toDate)}::timestamp is null or datemesure >= ${startDate.map(_.toDate)})
            and (${endDate.map(_.toDate)}::timestamp is null or datemesure <= ${endDate.map(_.toDate)})
          order by datemesure""".as(PluvioChronicMeasure.parser.*)
  }
}
