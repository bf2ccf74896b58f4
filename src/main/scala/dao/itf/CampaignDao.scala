package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormCampaignDao
import domain.Campaign

@ImplementedBy(classOf[AnormCampaignDao])
trait CampaignDao {
  /** The campaigns that have qualitometers among their sites. */
  def getQualitometerCampaigns(): Seq[Campaign]

  /** The campaigns that have this qualitometer among their sites. */
  def getQualitometerCampaigns(qualitometerId: Double): Seq[Campaign]
}
