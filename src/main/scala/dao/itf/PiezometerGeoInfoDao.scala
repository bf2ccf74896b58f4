package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormPiezometerGeoInfoDao
import model.bookmark.PiezoInfoGeo

/**
 * Fetches the optional PiezoInfoGeo record for a numeric piezometer id.
 */
@ImplementedBy(classOf[AnormPiezometerGeoInfoDao])
trait PiezometerGeoInfoDao {
  def get(idPiezo: Double) : Option[PiezoInfoGeo]
}
