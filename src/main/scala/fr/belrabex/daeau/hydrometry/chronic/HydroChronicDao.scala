/*
 * Declares and implements the query of one station's measures of one data type in
 * chroniques_hydro, optionally limited by a start and an end date, in date order.
 */
package fr.belrabex.daeau.hydrometry.chronic

import anorm._
import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormHydroChronicDao])
trait HydroChronicDao {
  /** The measures of this type of the station between the dates (both included), by date. */
  def getMeasures(stationId: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime]): Seq[HydroChronicMeasure]
}

@Singleton
class AnormHydroChronicDao @Inject()(implicit database: Database) extends HydroChronicDao {
  override def getMeasures(stationId: Int, dataType: Int, startDate: Option[DateTime],
                           endDate: Option[DateTime]): Seq[HydroChronicMeasure] = database.withConnection { implicit c =>
    // Each bound applies only when given: the same optional date is bound twice, and the cast to
    // timestamp lets the database type a null parameter, so None makes the test true and drops
    // that bound.
    SQL"""select codestation, typeid, datemesure, valeur, pointinitial, statut, qualification from chroniques_hydro
          where codestation = $stationId and typeid = $dataType
            and (${startDate.map(_.toDate)}::timestamp is null or datemesure >= ${startDate.map(_.toDate)})
            and (${endDate.map(_.toDate)}::timestamp is null or datemesure <= ${endDate.map(_.toDate)})
          order by datemesure""".as(HydroChronicMeasure.parser.*)
  }
}
