/*
 * Declares queries that turn piezometers, an end date, a day count and thresholds into piezometer
 * situations. Guice injects the Anorm implementation unless another binding overrides it.
 */
package fr.belrabex.daeau.piezometry.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.piezometry.anorms.AnormPiezometerMeasureDaeau
import fr.belrabex.daeau.piezometry.model.Piezometer
import fr.belrabex.daeau.piezometry.model.situation.PiezometerSituation
import fr.belrabex.daeau.piezometry.model.threshold.PiezometerThreshold
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormPiezometerMeasureDaeau])
trait PiezometerMeasureDaeau {
  /**
   * All four methods take the same piezometers, end date, day count and thresholds and return the
   * same result type, so callers choose a variant by its name.
   */
  def getPiezometerMaxMeasuresSituation(piezometers: Seq[Piezometer], endDate: DateTime,
                                        nbDays: Int, thresholds: Seq[PiezometerThreshold]): Seq[PiezometerSituation]
  def getPiezometerRawMeasuresSituation(piezometers: Seq[Piezometer], endDate: DateTime,
                                        nbDays: Int, thresholds: Seq[PiezometerThreshold]): Seq[PiezometerSituation]
  def getPiezometerSampleMeasuresSituation(piezometers: Seq[Piezometer], endDate: DateTime,
                                        nbDays: Int, thresholds: Seq[PiezometerThreshold]): Seq[PiezometerSituation]
  /**
   * This signature differs from the other three only by an extra dataType string.
   */
  def getPiezometerTypeMeasuresSituation(piezometers: Seq[Piezometer], endDate: DateTime,
                                        nbDays: Int, thresholds: Seq[PiezometerThreshold],
                                         dataType: String): Seq[PiezometerSituation]
}
