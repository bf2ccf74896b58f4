/*
 * Answers campaign queries for the qualitometers: either all campaigns or the campaigns of one
 * station.
 */
package controllers

import javax.inject.Inject

import dao.itf.CampaignDao
import domain.Campaign
import fr.belrabex.rabbitmq.util.LogUtil
import play.api.libs.json.{JsError, JsValue, Json}

/**
 * The campaigns of the qualitometers. Every handler returns a JSON string, with failures encoded as {"error": code}.
 */
class CampaignController @Inject()(campaignDao: CampaignDao,
                                   logUtil: LogUtil) {

  /**
   * The message is ignored.
   */
  def getQualitometerCampaigns(message: JsValue): String =
    Json.toJson(campaignDao.getQualitometerCampaigns()).toString

  def getQualitometerCampaignsByStation(message: JsValue): String = {
    // The station id read by Campaign.qualitometerCampaignsReads is passed on as it is; a message
    // it rejects is logged at info and answers 400.
    message.validate[Double](Campaign.qualitometerCampaignsReads).fold(
      error => {
        logUtil.info(s"Bad request : "+JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString
      },
      qualitometerId => Json.toJson(campaignDao.getQualitometerCampaigns(qualitometerId)).toString
    )
  }
}
