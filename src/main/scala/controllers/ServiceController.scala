/*
 * Handles service requests that each take a JSON message and return a JSON string: listing
 * services, updating or deleting one, and reading or recalculating service situations. Each method
 * that reads the message validates it first, returns an ErrorUtil error JSON on failure, and
 * otherwise passes the parsed values to ServiceDao or ExploitationServiceDao.
 */
package controllers

import javax.inject.Inject

import fr.belrabex.daeau.agri_mobile.links.exploitation.service.ExploitationServiceDao
import fr.belrabex.daeau.agri_mobile.referencial.service.{Service, ServiceDao, ServicesSituationsParameters}
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.CommonReadUtil
import play.api.db.Database
import play.api.libs.functional.syntax._
import play.api.libs.json.JsPath
import play.api.libs.json.Reads._
import play.api.libs.json._

class ServiceController @Inject() (implicit database: Database, logUtil: LogUtil, serviceDao: ServiceDao,
                                   exploitationServiceDao: ExploitationServiceDao) {

  /**
   * The message is ignored, and every service from the DAO is serialized.
   */
  def getServices(message: JsValue): String  = {
    Json.toJson(serviceDao.getAllServices).toString()
  }

  /**
   * Yields a (user, id, service) tuple, and validation fails if any field is missing or mistyped.
   */
  val userAndIdAndService = (
    (JsPath \ "user").read[String] ~
      (JsPath \ "id").read[Long] ~
      (JsPath \ "service").read[Service]
    ).tupled

  def updateService(message: JsValue): String =
    message.validate(userAndIdAndService).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't id or user or service from path."),
      success => Json.obj("update" -> serviceDao.updateService(success._2, Some(success._3), success._1)).toString()
    )

  /**
   * Deletion calls updateService with no service and an empty user.
   */
  def deleteService(message: JsValue): String =
    message.validate(CommonReadUtil.idReads).fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate id from path."),
      success => Json.obj("delete" -> serviceDao.updateService(success, None, "")).toString()
    )

  def getServiceSituations(message: JsValue): String =
    message.validate[ServicesSituationsParameters].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate ids from path."),
      success => Json.toJson(exploitationServiceDao.getServiceSituations(success)).toString()
    )

  /**
   * The DAO result goes under the "update" key, as in updateService.
   */
  def calculateSituationServices(message: JsValue): String =
    message.validate[ServicesSituationsParameters].fold(
      error => ErrorUtil.getJsonError(logUtil, "Can't validate ids from path."),
      success => Json.obj("update" -> exploitationServiceDao.calculateSituationService(success)).toString()
    )
}
