/*
 * Gives the thresholds of one station type; the annotation makes Guice inject the Anorm
 * implementation wherever this trait is requested.
 */
package fr.belrabex.daeau.station.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.station.anorms.AnormStationThresholdDao
import fr.belrabex.daeau.station.threshold.StationThreshold

@ImplementedBy(classOf[AnormStationThresholdDao])
trait StationThresholdDao {
  def getAllStationThresholds(stationType: String): Seq[StationThreshold]
}
