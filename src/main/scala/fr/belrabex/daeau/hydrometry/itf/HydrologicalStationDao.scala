/*
 * Declares the lookup of hydrometric stations by id, bound by Guice to the Anorm implementation
 * unless another binding is given.
 */
package fr.belrabex.daeau.hydrometry.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.hydrometry.anorms.AnormHydrologicalStationDao
import fr.belrabex.daeau.hydrometry.model.HydrologicalStation

@ImplementedBy(classOf[AnormHydrologicalStationDao])
trait HydrologicalStationDao {
  def get(id: Double): Option[HydrologicalStation]

  def getAll(ids: Seq[Double]): Seq[HydrologicalStation]
}
