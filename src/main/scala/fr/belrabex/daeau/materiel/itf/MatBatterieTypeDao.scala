/*
 * Declares lookups and creation for battery types, and Guice injects the Anorm implementation
 * wherever this trait is requested.
 */
package fr.belrabex.daeau.materiel.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.materiel.anorms.AnormMatBatterieTypeDao

@ImplementedBy(classOf[AnormMatBatterieTypeDao])
trait MatBatterieTypeDao {
  def existByName(name: String): Boolean

  def findByName(name: String, fournisseur: Long): Option[Int]

  def createBatterieType(name: String, user: String): (Int, Int)
}
