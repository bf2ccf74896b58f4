/*
 * Lookup contract for thresholds. Guice binds it to AnormThresholdDao by default.
 */
package fr.belrabex.daeau.quality.threshold

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormThresholdDao])
trait ThresholdDao {
  def get(code: Int): Option[Threshold]

  def findParameterThresholds(thresholdCode: Int): Seq[ParameterThreshold]
}
