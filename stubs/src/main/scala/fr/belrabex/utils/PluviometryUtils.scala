// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.pluviometry.itf.PluvioChronicDao
import fr.belrabex.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import org.joda.time.DateTime

/** Pluviometer measures read and grouped by day or week. */
object PluviometryUtils {

  /**
   * The measures of the pluviometer of this type between the dates, only the validated ones
   * (status 2 or 3) when validOnly, grouped: MAX, MIN, AVERAGE, SUM per day, WEEK_MAX, WEEK_AVERAGE
   * per week; any other group leaves them as they are.
   */
  def getPluvioMeasures(stationId: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                        validOnly: Option[Boolean], group: Option[String])
                       (implicit pluvioChronicDao: PluvioChronicDao,
                        sieauParametersDao: SieauParametersDao): Seq[PluvioChronicMeasure] = {
    val measures = pluvioChronicDao.getMeasures(stationId, dataType, startDate, endDate)
      .filter(m => !validOnly.contains(true) || m.status.exists(s => s == 2 || s == 3))
    MeasureGroups.grouped(measures, group, (m: PluvioChronicMeasure) => m.date) { (ms, start, reduce) =>
      ms.head.copy(date = start, value = MeasureGroups.reduced(ms.flatMap(_.value), reduce))
    }.getOrElse(measures)
  }
}
