package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormContributorLinkDao
import model.{PiezometerContributorLink, QualitometerContributorLinkOutput}

/**
 * Lists the contributor links of a station by integer id, with separate methods and result types
 * for piezometers and qualitometers.
 */
@ImplementedBy(classOf[AnormContributorLinkDao])
trait ContributorLinkDao {

  def getByStationPiezo(idPiezometer : Int) : Seq[PiezometerContributorLink]
  def getByStationQualito(idQualitometer : Int) : Seq[QualitometerContributorLinkOutput]

}
