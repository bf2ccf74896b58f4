/*
 * Holds one parameter code of a campaign, read from a campagnes_parametres row by column name.
 */
package fr.belrabex.daeau.campaign.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A parameter to analyse in a campaign (campagnes_parametres).
 */
case class CampaignParameter(campaignCode: Double, parameterCode: Option[String])

object CampaignParameter {
  val parser: RowParser[CampaignParameter] = {
    // A null codeparametre parses as None.
    get[Double]("codecampagne") ~ get[Option[String]]("codeparametre") map {
      case campaignCode ~ parameterCode => CampaignParameter(campaignCode, parameterCode)
    }
  }
}
