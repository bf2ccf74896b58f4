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
    def grouped(period: PluvioChronicMeasure => DateTime, reduce: Seq[Double] => Double) =
      measures.groupBy(period).toSeq.sortBy(_._1.getMillis).map { case (start, ms) =>
        val values = ms.flatMap(_.value)
        ms.head.copy(date = start, value = if (values.isEmpty) None else Some(reduce(values)))
      }
    def byDay(m: PluvioChronicMeasure) = m.date.withTimeAtStartOfDay()
    def byWeek(m: PluvioChronicMeasure) = m.date.withDayOfWeek(1).withTimeAtStartOfDay()
    group match {
      case Some("MAX") => grouped(byDay, _.max)
      case Some("MIN") => grouped(byDay, _.min)
      case Some("AVERAGE") => grouped(byDay, v => v.sum / v.size)
      case Some("SUM") => grouped(byDay, _.sum)
      case Some("WEEK_MAX") => grouped(byWeek, _.max)
      case Some("WEEK_AVERAGE") => grouped(byWeek, v => v.sum / v.size)
      case _ => measures
    }
  }
}
