/*
 * Declares the lookup of a campaign's parameters, bound by Guice to the Anorm implementation by
 * default.
 */
package fr.belrabex.daeau.campaign.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.campaign.anorms.AnormCampaignParameterDao
import fr.belrabex.daeau.campaign.model.CampaignParameter

@ImplementedBy(classOf[AnormCampaignParameterDao])
trait CampaignParameterDao {
  def get(campaignCode: Double): Seq[CampaignParameter]
}
