/*
 * Reads the parameters of one campaign from campagnes_parametres, ordered by parameter code.
 */
package fr.belrabex.daeau.campaign.anorms

import anorm._
import fr.belrabex.daeau.campaign.itf.CampaignParameterDao
import fr.belrabex.daeau.campaign.model.CampaignParameter
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormCampaignParameterDao @Inject()(implicit database: Database) extends CampaignParameterDao {

  override def get(campaignCode: Double): Seq[CampaignParameter] = database.withConnection { implicit c =>
    // The campaign code is bound as a parameter by the SQL interpolation; an unknown code gives an
    // empty sequence.
    SQL"select codecampagne, codeparametre from campagnes_parametres where codecampagne = $campaignCode order by codeparametre"
      .as(CampaignParameter.parser.*)
  }
}
