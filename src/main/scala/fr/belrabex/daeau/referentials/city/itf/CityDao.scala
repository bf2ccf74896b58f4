/*
 * Town lookup contract. When no other binding exists, Guice injects AnormCityDao.
 */
package fr.belrabex.daeau.referentials.city.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.city.anorms.AnormCityDao
import fr.belrabex.daeau.referentials.city.model.CityLight

@ImplementedBy(classOf[AnormCityDao])
trait CityDao {
  def get(code: String): Option[CityLight]

  def getAllLight(): Seq[CityLight]
}
