/*
 * Lists the campaigns that contain at least one qualitometer site, either overall or for one
 * qualitometer, sorted by codecampagne.
 */
package dao

import javax.inject.{Inject, Singleton}

import anorm._
import dao.itf.CampaignDao
import domain.Campaign
import play.api.db.Database

/**
 * Qualitometers are the sites of type 3 in campagnes_sites.
 */
@Singleton
class AnormCampaignDao @Inject()(implicit database: Database) extends CampaignDao {

  override def getQualitometerCampaigns(): Seq[Campaign] = database.withConnection { implicit c =>
    SQL"""select * from campagnes
          where codecampagne in (select codecampagne from campagnes_sites where typestation = 3)
          order by codecampagne""".as(Campaign.parser.*)
  }

  /**
   * The IN subquery keeps each campaign once, even when the campaign lists the same site several
   * times. An unknown id gives an empty list.
   */
  override def getQualitometerCampaigns(qualitometerId: Double): Seq[Campaign] = database.withConnection { implicit c =>
    SQL"""select * from campagnes
          where codecampagne in (select codecampagne from campagnes_sites where typestation = 3 and codesite = $qualitometerId)
          order by codecampagne""".as(Campaign.parser.*)
  }
}
