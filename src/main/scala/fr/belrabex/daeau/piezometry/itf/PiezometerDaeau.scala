/*
 * Declares piezometer lookups by numeric id, by BSS code and, in light form, for a list of ids;
 * Guice binds it to the Anorm implementation unless overridden.
 */
package fr.belrabex.daeau.piezometry.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.piezometry.anorms.AnormPiezometerDaeau
import fr.belrabex.daeau.piezometry.model.Piezometer

@ImplementedBy(classOf[AnormPiezometerDaeau])
trait PiezometerDaeau {
  def find(id: Int): Option[Piezometer]

  /** The piezometer of this BSS code. */
  def find(code: String): Option[Piezometer]

  def getAllLight(ids: Seq[Int]): Seq[Piezometer]
}
