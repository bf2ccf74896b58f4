// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

import fr.belrabex.daeau.piezometry.model.threshold.PiezometerThreshold
import fr.belrabex.daeau.station.threshold.StationThreshold
import org.joda.time.DateTime

/** Which threshold a measure crosses. */
object ThresholdUtil {

  /**
   * The name and colour of the threshold the value crosses: an overrun threshold
   * (isOverrunThreshold "1") is crossed at or above its value, any other at or below it. With an
   * altitude the value is a depth and is compared as the level altitude - value. Of several crossed
   * thresholds, the one nearest to the level is given; (None, None) when none is crossed.
   */
  def getThresholdName(thresholds: Seq[PiezometerThreshold], value: Option[Double],
                       altitude: Option[Double]): (Option[String], Option[Double]) = {
    val crossed = for {
      v <- value.toSeq
      level = altitude.map(_ - v).getOrElse(v)
      t <- thresholds
      if (if (t.isOverrunThreshold.contains("1")) level >= t.value else level <= t.value)
    } yield (t, math.abs(level - t.value))
    if (crossed.isEmpty) (None, None)
    else {
      val nearest = crossed.minBy(_._2)._1
      (nearest.name, nearest.color)
    }
  }

  /** The thresholds whose value at the date is above the measured value. */
  case class MeasureThresholdState(supThresholds: Seq[StationThreshold])

  def getMeasureThresholdState(value: Double, date: DateTime, thresholds: Seq[StationThreshold]): MeasureThresholdState =
    MeasureThresholdState(thresholds.filter(t => value < getThresholdValue(t, date)))

  /** The value of the threshold in the month of the date: its month value when set, else its value (0 without one). */
  def getThresholdValue(threshold: StationThreshold, date: DateTime): Double =
    threshold.monthValues.lift(date.getMonthOfYear - 1).flatten.orElse(threshold.value).getOrElse(0.0)
}
