/*
 * Declares the hydrometer lookups, and Guice binds them to the Anorm implementation unless another
 * binding is given.
 */
package fr.belrabex.daeau.hydrometry.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.hydrometry.anroms.AnormHydrometerDao

@ImplementedBy(classOf[AnormHydrometerDao])
trait HydrometerDao {
  def getHydrometerIdByFileName(fileName : String) : Option[Double]
  def getInternalReference(id : Double) : Option[String]
}
