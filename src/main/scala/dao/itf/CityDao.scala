package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormCityDao

/**
 * Maps an optional town code to an optional city name.
 */
@ImplementedBy(classOf[AnormCityDao])
trait CityDao {
  def getCityName(towncode: Option[String]): Option[String]
}
