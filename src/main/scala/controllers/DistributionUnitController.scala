/*
 * Answers JSON request messages about distribution units, and each handler returns its reply as a
 * JSON string. Read handlers first validate the message. Where a user is given, they ask userDao
 * for the user's distribution stations and ask CommonReadUtil for the access level before querying
 * distributionUnitDao. The associated-site and sector lookups go from the unit's code to linked
 * stations, then to piezometer, qualitometer or sector DAOs. Write handlers wrap DAO counts in an
 * update/insert/delete object, and validation or lookup failures become error 400/404 objects or
 * ErrorUtil error JSON.
 */
package controllers

import javax.inject.{Inject, Singleton}

import constants.StationTypeConstants
import dao.itf.{LinkedStationDao, SectorDao}
import dao.rpc.{PiezometerDao, QualitometerDao, UserDao}
import domain.{LinkedStation, Piezometer, Qualitometer}
import domain.output.LinkedStationOutput
import fr.belrabex.daeau.distribution_unit.domain.DistributionUnit
import fr.belrabex.daeau.distribution_unit.domain.output.DistributionUnitOutput
import fr.belrabex.daeau.distribution_unit.domain.output.DistributionUnitOutput._
import fr.belrabex.daeau.distribution_unit.domain.input.DistributionUnitInput
import fr.belrabex.daeau.distribution_unit.domain.input.DistributionUnitInput._
import fr.belrabex.daeau.distribution_unit.itf.DistributionUnitDao
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.json.{JsError, JsValue, Json}
import util.CommonReadUtil

/**
 * Only one instance is created, and it keeps no mutable state of its own, so handlers rely only on
 * the injected DAOs.
 */
@Singleton
class DistributionUnitController @Inject()(distributionUnitDao: DistributionUnitDao, linkedStationDao : LinkedStationDao,
                                           sectorDao: SectorDao, piezometerDao: PiezometerDao, qualitometerDao: QualitometerDao,
                                           userDao : UserDao, logUtil: LogUtil) extends Producer {

  /**
   * The message must parse as a user. The result is filtered by access level: FORBIDEN gives an
   * empty array, ALL gives every unit, and any other level gives only units whose ids are among
   * the user's allowed stations.
   */
  def getDistributionUnits(message: JsValue): String = {
    message.validate(CommonReadUtil.userReads).fold(
      error =>{
        logUtil.error("Error validate Json to get all piezometers :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      validateUser => {
        val allowStations = userDao.getAvailableStation(validateUser, StationTypeConstants.TYPE_STATION_DISTRIBUTION)
        val allowedDistributionUnits = CommonReadUtil.getAllowedDistributionUnits(allowStations, validateUser, logUtil)
        if(StationTypeConstants.FORBIDEN == allowedDistributionUnits){
          Json.toJson(Seq[DistributionUnitOutput]()).toString()
        }else if(StationTypeConstants.ALL == allowedDistributionUnits){
          Json.toJson(distributionUnitDao.getAll).toString()
        }else {
          // Allowed station ids are converted to Int so they can be matched against distribution
          // unit ids.
          Json.toJson(distributionUnitDao.getAll(allowStations.map(allowStation => allowStation.toInt))).toString()
        }
      }
    )
  }

  /**
   * The message is ignored, and codes are returned with no user or access check.
   */
  def getAllCodes(message: JsValue) : String = {
    Json.toJson(distributionUnitDao.getAllCodes()).toString()
  }

  /**
   * The message is read as a pair of user and unit id. Access denied is answered with 404, the
   * same as a missing unit, so a caller cannot tell the two cases apart.
   */
  def getDistributionUnitWithId(message: JsValue): String = {
    message.validate(DistributionUnitOutput.distributionUnitIdUserReads).fold(
      error => {
        logUtil.error("Can't get distribution unit :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      read => {
        val allowStations = userDao.getAvailableStation(read._1, StationTypeConstants.TYPE_STATION_DISTRIBUTION)
        val allowedDistributionUnits = CommonReadUtil.getAllowedDistributionUnits(allowStations, read._1, logUtil)
        if(StationTypeConstants.FORBIDEN == allowedDistributionUnits){
          Json.obj("error" -> 404).toString()
        }else if(StationTypeConstants.ALL == allowedDistributionUnits){
          distributionUnitDao.get(read._2) match {
          case Some(distributionUnit) => Json.toJson(distributionUnit).toString()
          case None => Json.obj("error" -> 404).toString()
          }
        }else if(allowStations.map(allowStation => allowStation.toInt).contains(read._2)){
          distributionUnitDao.get(read._2) match {
          case Some(distributionUnit) => Json.toJson(distributionUnit).toString()
          case None => Json.obj("error" -> 404).toString()
          }
        }else{
          Json.obj("error" -> 404).toString()
        }
      })
  }

  /**
   * Only a unit id is read here, and no user access check is made.
   */
  def getDistributionUnitAssociatedSite(message: JsValue): String = {
    message.validate(DistributionUnitOutput.idRead).fold(
      error => {
        logUtil.error("Can't get distribution unit associated site:\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      read => {
        distributionUnitDao.get(read) match{
          case Some(distributionUnit) => {
            // Each link goes through getStationOutput, which may make one piezometer or
            // qualitometer DAO call per link.
            val seqOfLinkStation = linkedStationDao.getStationLinks(distributionUnit.code).map (lnk => getStationOutput(lnk))
            Json.toJson(seqOfLinkStation).toString()
          }
          case _ => Json.obj("error" -> 404).toString()
        }
        
      })
  }

  def getDistributionUnitSector(message: JsValue): String = {
    message.validate(DistributionUnitOutput.idRead).fold(
      error => {
        logUtil.error("Can't get distribution unit sector:\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      read => {
        distributionUnitDao.get(read) match {
          case Some(distributionUnit) =>
            // Only one sector link, if any, is returned for the unit's code.
            linkedStationDao.getSector(distributionUnit.code) match {
              case Some(linkedStation : LinkedStation) =>
                // When the parent station type is 8, the sector is looked up by the parent code;
                // otherwise it is looked up by the child code.
                if (linkedStation.parentStationType == 8){
                  sectorDao.getSector(linkedStation.parentStationCode) match {
                    case Some(sector) => Json.toJson(sector).toString()
                    case None => Json.obj("error" -> 404).toString()
                  }

                } else {
                  sectorDao.getSector(linkedStation.childrenStationCode) match {
                    case Some(sector) => Json.toJson(sector).toString()
                    case None => Json.obj("error" -> 404).toString()
                  }
                }
              case None => Json.obj("error" -> 404).toString()}
          case None => Json.obj("error" -> 404).toString()
        }
      })

  }

  /**
   * insert yields an Option of affected row count and new id, and None becomes error JSON.
   */
  def createDistributionUnit(message: JsValue): String = {
    message.validate[DistributionUnitInput].fold (
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't validate distributionUnit object from json input.")
      },
      distributionUnitInput => {
        distributionUnitDao.insert(distributionUnitInput) match{
          case None => ErrorUtil.getJsonError(logUtil, "Error during distributionUnit database insertion")
          // For example, one inserted row with new id 42 gives
          // {"update":0,"insert":1,"delete":0,"id":42}.
          case Some((result : Int, id : Int)) => Json.obj("update" -> 0, "insert" -> result, "delete" -> 0, "id" -> id).toString()
        }
      }
    )
  }

  /**
   * The message must validate as a full DistributionUnit, not the input type, and the DAO's update
   * result is reported under "update".
   */
  def updateDistributionUnit(message: JsValue): String = {
    message.validate[DistributionUnit].fold (
      error => {
        ErrorUtil.getJsonError(logUtil, "Can't validate distributionUnit object from json input.")
      },
      distributionUnit => {
        Json.obj("update" -> distributionUnitDao.update(distributionUnit), "insert" -> 0, "delete" -> 0).toString()
      }
    )
  }

  /**
   * The id comes from DistributionUnit.idRead, and the DAO's delete result is reported under
   * "delete".
   */
  def deleteDistributionUnit(message: JsValue): String = {
    message.validate(DistributionUnit.idRead).fold (
      error => ErrorUtil.getJsonError(logUtil, "Can't get id from json input."),
      id => Json.obj("update" -> 0, "insert" -> 0, "delete" -> distributionUnitDao.delete(id)).toString()
    )
  }

  /**
   * A child of type 1 is resolved as a piezometer and a child of type 3 as a qualitometer, and the
   * id of the station found is attached. Any other type gets an empty id.
   */
  def getStationOutput(linkedStation : LinkedStation) : LinkedStationOutput = {
    linkedStation.childrenStationType match {
      case 1 =>
        val piezometer: Piezometer = piezometerDao.get(linkedStation.childrenStationCode)
        createLinkedStationOutput(linkedStation, piezometer.id.toString)
      case 3 =>
        val qualitometer : Qualitometer = qualitometerDao.get(linkedStation.childrenStationCode)
        createLinkedStationOutput(linkedStation, qualitometer.id.toString)
      case _ => createLinkedStationOutput(linkedStation)
    }
  }

  /**
   * childrenStationId defaults to the empty string when no station was resolved.
   */
  def createLinkedStationOutput(linkedStation: LinkedStation, childrenStationId: String = "") : LinkedStationOutput = {
    LinkedStationOutput.toLinkedStationOutput(linkedStation, childrenStationId)
  }

}
