/*
 * Declares pluviometer lookups by id and by id list; Guice binds it to the Anorm implementation.
 */
package fr.belrabex.daeau.pluviometry.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.pluviometry.anorms.AnormPluviometerDao
import fr.belrabex.daeau.pluviometry.model.Pluviometer

@ImplementedBy(classOf[AnormPluviometerDao])
trait PluviometerDao {
  def get(id: Int): Option[Pluviometer]

  def getAll(ids: Seq[Int]): Seq[Pluviometer]
}
