package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormQualitometerHydrologicalEntityLinkDao
import model.QualitometerHydrologicalEntityLink

/**
 * Reads qualitometer links to hydrological entities, either for one numeric station id or all of
 * them.
 */
@ImplementedBy(classOf[AnormQualitometerHydrologicalEntityLinkDao])
trait QualitometerHydrologicalEntityDao {
  def find(idStation : Double): Seq[QualitometerHydrologicalEntityLink]

  def getAll(): Seq[QualitometerHydrologicalEntityLink]
}
