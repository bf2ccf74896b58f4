package fr.belrabex.daeau.administration.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.administration.anorms.AnormSieauParametersDao
import fr.belrabex.daeau.administration.model.SieauParameter

@ImplementedBy(classOf[AnormSieauParametersDao])
trait SieauParametersDao {
  def get(name: String, module: String): Option[SieauParameter]

  /** The value of the setting, None when it is missing or null. */
  def getString(name: String, module: String): Option[String]
}
