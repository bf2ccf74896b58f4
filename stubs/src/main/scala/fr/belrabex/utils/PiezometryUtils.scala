// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.piezometry.itf.PiezometerMeasureDao
import fr.belrabex.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.belrabex.daeau.station.links.altimetrySystem.AltimetrySystem
import fr.belrabex.daeau.station.links.landmark.Landmark
import org.joda.time.DateTime

/** Piezometer measures read, shown as a level or a depth, and grouped by day, week or envelope. */
object PiezometryUtils {

  /**
   * The measures of the station of this type (-1: raw) between the dates, only the validated ones
   * (status 2 or 3) when validOnly, then shown and grouped as calculatePiezoMeasures does.
   */
  def getPiezoMeasures(stationId: Int, dataType: Int, startDate: Option[DateTime], endDate: Option[DateTime],
                       validOnly: Option[Boolean], group: Option[String], displayCote: Option[Int] = None,
                       landmark: Option[Double] = None, groundAlti: Option[Double] = None)
                      (implicit piezometerMeasureDao: PiezometerMeasureDao,
                       sieauParametersDao: SieauParametersDao): Seq[PiezometerChronicRawMeasure] = {
    val measures = piezometerMeasureDao.getPiezometerMeasuresFromType(stationId, dataType, startDate, endDate)
      .filter(m => !validOnly.contains(true) || m.status.exists(s => s == 2 || s == 3))
      .sortBy(_.date.getMillis)
    calculatePiezoMeasures(dataType, group, measures, displayCote, landmark, groundAlti)
  }

  /**
   * displayCote 1 gives the NGF level as value, 2 the depth below the ground (groundAlti, else the
   * landmark, minus the level); otherwise the value stays. Then group: MAX, MIN, AVERAGE per day,
   * WEEK_MAX, WEEK_AVERAGE per week, SUM per day, ENVELOPPE_MAX / ENVELOPPE_MIN the highest / lowest
   * value of each day of the year over all years, dated in the year of startEnveloppe and kept
   * between startEnveloppe and endEnveloppe. Any other group leaves the measures as they are.
   */
  def calculatePiezoMeasures(dataType: Int, group: Option[String], measures: Seq[PiezometerChronicRawMeasure],
                             displayCote: Option[Int], landmark: Option[Double], groundAlti: Option[Double],
                             startEnveloppe: Option[DateTime] = None, endEnveloppe: Option[DateTime] = None)
                            (implicit sieauParametersDao: SieauParametersDao): Seq[PiezometerChronicRawMeasure] = {
    val shown = measures.map(m => displayCote match {
      case Some(1) => m.copy(value = m.NGF)
      case Some(2) => m.copy(value = for (ground <- groundAlti.orElse(landmark); ngf <- m.NGF) yield MathUtil.roundAt2(ground - ngf))
      case _ => m
    })
    MeasureGroups.grouped(shown, group, (m: PiezometerChronicRawMeasure) => m.date)(reducedMeasure).getOrElse(group match {
      case Some("ENVELOPPE_MAX") => envelope(shown, _.max, startEnveloppe, endEnveloppe)
      case Some("ENVELOPPE_MIN") => envelope(shown, _.min, startEnveloppe, endEnveloppe)
      case _ => shown
    })
  }

  /** One measure of a period, dated at its start, whose value (and NGF) is the reduction of the period's values. */
  private def reducedMeasure(ms: Seq[PiezometerChronicRawMeasure], start: DateTime,
                             reduce: Seq[Double] => Double): PiezometerChronicRawMeasure =
    ms.head.copy(date = start, value = MeasureGroups.reduced(ms.flatMap(_.value), reduce),
      NGF = MeasureGroups.reduced(ms.flatMap(_.NGF), reduce))

  private def envelope(measures: Seq[PiezometerChronicRawMeasure], reduce: Seq[Double] => Double,
                       start: Option[DateTime], end: Option[DateTime]): Seq[PiezometerChronicRawMeasure] = {
    val year = start.getOrElse(new DateTime()).getYear
    val days = MeasureGroups.byPeriod(measures, (m: PiezometerChronicRawMeasure) => m.date.withTimeAtStartOfDay())(reducedMeasure(_, _, reduce))
      .map(m => m.copy(date = m.date.withYear(year)))
    MeasureGroups.byPeriod(days, (m: PiezometerChronicRawMeasure) => m.date)(reducedMeasure(_, _, reduce))
      .filter(m => start.forall(s => !m.date.isBefore(s)) && end.forall(e => !m.date.isAfter(e)))
  }

  /**
   * The landmark and the altimetric system of the measure's piezometer in force at its date (started
   * on or before it, and not ended before it); None when either is missing.
   */
  def getMeasureLandmarkAndRefAlti(measure: PiezometerChronicRawMeasure, landmarks: Seq[Landmark],
                                   refAltis: Seq[AltimetrySystem]): Option[(Landmark, AltimetrySystem)] = {
    def inForce(start: Option[DateTime], end: Option[DateTime]) =
      start.forall(!_.isAfter(measure.date)) && end.forall(!_.isBefore(measure.date))
    for {
      landmark <- landmarks.find(l => l.piezoId == measure.piezoId && inForce(l.startDate, l.endDate))
      refAlti <- refAltis.find(r => r.piezoId == measure.piezoId && inForce(r.startDate, r.endDate))
    } yield (landmark, refAlti)
  }
}
