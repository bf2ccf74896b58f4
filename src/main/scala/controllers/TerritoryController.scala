/*
 * Turns JSON request messages into JSON response strings of territory volume statistics. Each
 * public method validates the message with the tuple Reads declared just before it. A failed
 * validation returns the string from getJsonError; otherwise the method queries TerritoryStatsDao
 * and serializes the result with Play JSON. The methods share only the injected dependencies, so
 * they can be called in any order.
 */
package controllers

import javax.inject.Inject

import dao.TerritoryStatsDao
import fr.belrabex.rabbitmq.util.ErrorUtil.getJsonError
import fr.belrabex.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}
import play.api.libs.json.JodaReads._

class TerritoryController @Inject()(implicit database : Database,
                                    territoryStatsDao: TerritoryStatsDao,
                                    logUtil: LogUtil) {

  import play.api.libs.functional.syntax._
  import play.api.libs.json._

  /**
   * endDate is read as optional, so a message without it still validates; only the "consumed"
   * branch later insists on it.
   */
  val dateAndTypeRead: Reads[(String, DateTime, Option[DateTime])] = (
    (JsPath \ "type").read[String] and
    (JsPath \ "date").read[DateTime] and
    (JsPath \ "endDate").readNullable[DateTime]
  ).tupled

  def getVolumesSubManagementUnitByDate(message : JsValue) : String = {
    import domain.VolumeManagementUnit.volumesSurveysFormat
    // A validation failure is reported without the explicit 400 status that the type errors below
    // pass.
    message.validate(dateAndTypeRead).fold(
      error => getJsonError(logUtil, "Can't valide date and volume type from path : " + error),
      read =>
        read match {
          case (volumeType, date, endDate) =>
            // The asked, attributed and authorized queries use only the year, so a date anywhere
            // in 2019 queries 2019.
            val year = date.getYear
            volumeType match {
              case "asked" =>
                Json.toJson(territoryStatsDao
                  .getAskedVolumesManagementUnitsByYear(year)).toString()
              case "attributed" =>
                Json.toJson(territoryStatsDao
                  .getAttributedVolumesManagementUnitsByYear(year)).toString()
              case "authorized" =>
                Json.toJson(territoryStatsDao
                  .getAuthorizedVolumesManagementUnitsByYear(year)).toString()
              // No query runs for this type; the reply is always a one-element array holding an
              // empty string.
              case "irrigEfficiency" => Json.toJson(Seq("")).toString()
              case "consumed" =>
                endDate match {
                  case Some(endDate) =>
                    Json.toJson(territoryStatsDao
                      .getConsumedVolumesManagementUnitsByDate(date, endDate)).toString()
                  // A "consumed" request without endDate gets a 400 error instead of a single-date
                  // query.
                  case None => getJsonError(logUtil, "Volume type consumed need 2 dates", 400)
                }
              // Any other type string gets a 400 error that repeats the value received.
              case _ =>
                getJsonError(logUtil, "Volume type should be one of (asked, attributed, authorized, " +
                  "consumed, irrigEfficiency), but is " + volumeType, 400)
            }
        }
    )
  }

  import domain.territory.TerritoryUgeParams
  import domain.territory.TerritoryUgeParams.format
  /**
   * Here endDate is required, so a message without it fails validation.
   */
  val dateAndUgeRead: Reads[(Long, DateTime, DateTime, TerritoryUgeParams)] = (
      (JsPath \ "id").read[Long] and
      (JsPath \ "date").read[DateTime] and
      (JsPath \ "endDate").read[DateTime] and
      (JsPath \ "params").read[TerritoryUgeParams]
    ).tupled

  def getUgeAllVolumesByDate(message : JsValue): String = {
    import domain.territory.{UgePointVolume, UgeUsageVolume, GroupIrrigData, UgeSamplerVolume, UgeCityVolume}
    import UgePointVolume.format
    import UgeUsageVolume.format
    import GroupIrrigData.format
    import UgeSamplerVolume.format
    import UgeCityVolume.format

    message.validate(dateAndUgeRead).fold(
      error => getJsonError(logUtil, "Can't valide date and volume type from path : " + error),
      read => read match {
        case (uge, startDate, endDate,params) =>
          val (pointsVolumes, usagesVolumes, samplersVolumes, citiesVolumes) =
            territoryStatsDao.getUgeAllVolumesStatsByDate(uge, startDate, endDate)
          // Irrigation data is added only when volumesShow is exactly "irrigEfficiency". The query
          // takes the start date's year together with the scenarioYear from params.
          if(params.volumesShow == "irrigEfficiency"){
            val irrigData = territoryStatsDao.getIrrigEfficiencyByUGE(uge, startDate.getYear, params.scenarioYear)
            Json.obj("pointsVolumes" -> pointsVolumes, "usagesVolumes" -> usagesVolumes,
              "samplersVolumes" -> samplersVolumes, "citiesVolumes" -> citiesVolumes,
              "irrigDatas" -> irrigData).toString()
          }else
            // Any other volumesShow returns the same four keys without "irrigDatas".
            Json.obj("pointsVolumes" -> pointsVolumes, "usagesVolumes" -> usagesVolumes,
              "samplersVolumes" -> samplersVolumes, "citiesVolumes" -> citiesVolumes).toString()

      }
    )
  }


}
