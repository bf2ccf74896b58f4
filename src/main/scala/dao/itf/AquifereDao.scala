package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAquifereDao
import model.Aquifer

/**
 * Looks up the optional Aquifer for a numeric station id.
 */
@ImplementedBy(classOf[AnormAquifereDao])
trait AquifereDao {
  def getByStation(idPiezo : Double) : Option[Aquifer]
}
