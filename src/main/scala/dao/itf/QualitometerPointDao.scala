package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormQualitometerPointDao
import fr.belrabex.daeau.quality.domain.QualitometerEDILABO
import model.QualitometerPoint

/**
 * Reads and writes the QualitometerPoint records of a qualitometer, with each query narrowed by an
 * optional support string. It also lists QualitometerEDILABO entries for a campaign.
 */
@ImplementedBy(classOf[AnormQualitometerPointDao])
trait QualitometerPointDao {
  def get(id : Double, support : Option[String]) : Option[QualitometerPoint]
  /**
   * The list is wrapped in an Option, so callers can receive either None or an empty list.
   */
  def find(idQualito : Double, support : Option[String]) : Option[List[QualitometerPoint]]
  def insert(qualitometerPoints : Seq[QualitometerPoint], idqualito : Double) : Unit
  /**
   * This single-point overload returns an optional point, whereas the bulk overload returns Unit.
   */
  def insert(qualitometerPoint: QualitometerPoint, idqualito : Double) : Option[QualitometerPoint]

  def getAllEDILABOByCampaign(campaignId : Double) : Seq[QualitometerEDILABO]
}
