// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.hydrometry.chronic.{HydroChronicDao, HydroChronicMeasure}
import org.joda.time.DateTime

/** Hydrometric measures read and grouped by day or week. */
object HydrometryUtils {

  /**
   * The measures of the station of this type between the dates, only the validated ones (status 2
   * or 3) when validOnly, grouped: MAX, MIN, AVERAGE, SUM per day, WEEK_MAX, WEEK_AVERAGE per week;
   * any other group leaves them as they are.
   */
  def getHydroMeasures(stationId: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                       validOnly: Option[Boolean], group: Option[String])
                      (implicit hydroChronicDao: HydroChronicDao,
                       sieauParametersDao: SieauParametersDao): Seq[HydroChronicMeasure] = {
    val measures = hydroChronicDao.getMeasures(stationId, dataType, startDate, endDate)
      .filter(m => !validOnly.contains(true) || m.status.exists(s => s == 2 || s == 3))
    MeasureGroups.grouped(measures, group, (m: HydroChronicMeasure) => m.date) { (ms, start, reduce) =>
      ms.head.copy(date = start, value = MeasureGroups.reduced(ms.flatMap(_.value), reduce))
    }.getOrElse(measures)
  }
}
