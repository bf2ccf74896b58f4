/*
 * Parameter lookup contract, one by code or all. Guice binds AnormParameterDao by default.
 */
package fr.belrabex.daeau.referentials.parameter.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.parameter.anorms.AnormParameterDao
import fr.belrabex.daeau.referentials.parameter.domain.ParameterLight

@ImplementedBy(classOf[AnormParameterDao])
trait ParameterDao {
  def get(code: String): Option[ParameterLight]

  def getAllLight(): Seq[ParameterLight]
}
