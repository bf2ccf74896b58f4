/*
 * Declares the lookup of map situations by station type; Guice binds it to the Anorm
 * implementation by default.
 */
package fr.belrabex.daeau.piezometry.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.piezometry.anorms.AnormMapSituationDao
import fr.belrabex.daeau.piezometry.model.MapSituationDb

@ImplementedBy(classOf[AnormMapSituationDao])
trait MapSituationDao {
  def getAll(stationType: String): Seq[MapSituationDb]
}
