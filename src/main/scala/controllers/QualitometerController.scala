/*
 * Answers the queries and changes on qualitometers, their points, water masses, producers and
 * network links. Each handler validates the message with a reads, calls one DAO and writes the
 * result as a JSON string. Failed reads go through badRequest, which logs at info and answers 400.
 * Lookups of one qualitometer go through found, which answers 404 when the DAO returns none.
 * Writes answer the DAO's result under update, delete or id.
 */
package controllers

import javax.inject.Inject

import constants.StationTypeConstants
import dao.itf.{QualitometerPointDao, WatermassDao}
import dao.rpc.{NetworkLinkDao, UserDao}
import fr.belrabex.daeau.quality.domain.input.FilterUserListInput
import fr.belrabex.daeau.quality.domain.{QualitometerWithLinks, Station}
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.daeau.quality.model.{Qualitometer, QualitometerPoint}
import fr.belrabex.daeau.station.links.contributor.QualitometerProducers
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

import scala.util.Try

/**
 * The qualitometers, their links and points. Every handler returns a JSON string, with failures encoded as
 * {"error": code}.
 */
class QualitometerController @Inject()(qualitometerDao: QualitometerDao,
                                       qualitometerPointDao: QualitometerPointDao,
                                       watermassDao: WatermassDao,
                                       networkLinkDao: NetworkLinkDao,
                                       userDao: UserDao,
                                       logUtil: LogUtil) {

  /** {"user": login} */
  val qualitometerParamsUserReads: Reads[String] = (JsPath \ "user").read[String]

  /** {"id": qualitometer id, "link_networks": [network ids], "link_watermasses": [water mass codes]} */
  val linksRead: Reads[(Double, Option[Seq[Int]], Option[Seq[String]])] = (
    (JsPath \ "id").read[Double] and
      (JsPath \ "link_networks").readNullable[Seq[Int]] and
      (JsPath \ "link_watermasses").readNullable[Seq[String]]
    ).tupled

  /** {"id": qualitometer id} */
  val qualitometerIdReads: Reads[Double] = (JsPath \ "id").read[Double]

  /** {"id": qualitometer id} */
  val qualitometerReads: Reads[Double] = (JsPath \ "id").read[Double]

  /** {"id": qualitometer id} */
  val qualitometerPointsReads: Reads[Double] = (JsPath \ "id").read[Double]

  /** {"ids": [qualitometer ids]} */
  val qualitometerIdsReads: Reads[Seq[Double]] = (JsPath \ "ids").read[Seq[Double]]

  /**
   * The error Seq from fold is wrapped back in JsError so that its JSON form can be logged.
   */
  private def badRequest(error: JsError): String = {
    logUtil.info(s"Bad request : " + JsError.toJson(error).toString())
    Json.obj("error" -> 400).toString
  }

  /**
   * key only names the qualitometer in the error log.
   */
  private def found(qualitometer: Option[Qualitometer], key: Any): String = qualitometer match {
    case Some(q) => Json.toJson(q).toString
    case None =>
      logUtil.error(s"Qualitometer $key not found")
      Json.obj("error" -> 404).toString
  }

  def getQualitometer(message: JsValue): String =
    // filter turns a Station without a code into an error, so the get below cannot fail and such a
    // message answers 400. The same holds for the id in getQualitometerWithId.
    message.validate[Station].filter(_.code.isDefined).fold(
      error => badRequest(JsError(error)),
      station => found(qualitometerDao.get(station.code.get), station.code.get))

  def getQualitometerWithId(message: JsValue): String =
    message.validate[Station].filter(_.id.isDefined).fold(
      error => badRequest(JsError(error)),
      station => found(qualitometerDao.get(station.id.get), station.id.get))

  /** The qualitometers of the user's list of sites (all of them when the list holds ALL). */
  def getQualitometerByUserlist(message: JsValue): String =
    // If the user's available sites hold ALL, every qualitometer is returned. Otherwise each site
    // that parses as a number becomes an id and the rest are dropped, so ["12", "abc"] asks for
    // qualitometer 12.0 only.
    message.validate[FilterUserListInput](FilterUserListInput.filterUserListInputReads).fold(
      error => badRequest(JsError(error)),
      input => {
        val sites = userDao.getAvailableStation(input.user, StationTypeConstants.STATION_TYPE_QUALITOMETER)
        val qualitometers =
          if (sites.contains(StationTypeConstants.ALL)) qualitometerDao.getAll()
          else qualitometerDao.getAll(sites.flatMap(site => Try(site.toDouble).toOption))
        Json.toJson(qualitometers).toString
      })

  /**
   * The user is required in the message but not used; every qualitometer is returned.
   */
  def getAllQualitometers(message: JsValue): String =
    message.validate[String](qualitometerParamsUserReads).fold(
      error => badRequest(JsError(error)),
      _ => Json.toJson(qualitometerDao.getAll()).toString)

  /**
   * The message is ignored here and in getQualitometerTypes.
   */
  def getAllQualitometerCodes(message: JsValue): String = Json.toJson(qualitometerDao.getAllCodes()).toString

  def getQualitometerTypes(message: JsValue): String = Json.toJson(qualitometerDao.getTypes()).toString

  /**
   * The new id returned by create is logged and answered as {"id": id}.
   */
  def createQualitometer(message: JsValue): String =
    message.validate[QualitometerWithLinks].fold(
      error => badRequest(JsError(error)),
      qualitometer => {
        val id = qualitometerDao.create(qualitometer)
        logUtil.info(s"Create qualitometer $id")
        Json.obj("id" -> id).toString
      })

  /**
   * The DAO's result for the qualitometer and its links is answered under update.
   */
  def updateQualitometer(message: JsValue): String =
    message.validate[QualitometerWithLinks].fold(
      error => badRequest(JsError(error)),
      qualitometer => Json.obj("update" -> qualitometerDao.update(qualitometer)).toString)

  /**
   * The id, the optional network ids and the optional water mass codes go to updateLinks as read;
   * an absent list stays None.
   */
  def updateQualitometerLinks(message: JsValue): String =
    message.validate(linksRead).fold(
      error => badRequest(JsError(error)),
      links => Json.obj("update" -> qualitometerDao.updateLinks(links._1, links._2, links._3)).toString)

  /**
   * Deletes the qualitometer itself, whereas deleteQualitometerData deletes only its data; both
   * log the id first.
   */
  def deleteQualitometer(message: JsValue): String =
    message.validate[Double](qualitometerIdReads).fold(
      error => badRequest(JsError(error)),
      id => {
        logUtil.info(s"Delete qualitometer $id")
        Json.obj("delete" -> qualitometerDao.delete(id)).toString
      })

  def deleteQualitometerData(message: JsValue): String =
    message.validate[Double](qualitometerIdReads).fold(
      error => badRequest(JsError(error)),
      id => {
        logUtil.info(s"Delete the data of qualitometer $id")
        Json.obj("delete" -> qualitometerDao.deleteData(id)).toString
      })

  /**
   * No water mass answers 404 without logging, unlike found.
   */
  def getQualitometerWatermass(message: JsValue): String =
    message.validate[Double](qualitometerReads).fold(
      error => badRequest(JsError(error)),
      id => watermassDao.getByStationQualito(id) match {
        case Some(watermass) => Json.toJson(watermass).toString
        case None => Json.obj("error" -> 404).toString
      })

  /**
   * A None from find answers an empty array.
   */
  def getQualitometerPoints(message: JsValue): String =
    message.validate[Double](qualitometerPointsReads).fold(
      error => badRequest(JsError(error)),
      id => Json.toJson(qualitometerPointDao.find(id, None).getOrElse(List())).toString)

  /**
   * The point is inserted under its own codequalitometre; a None from insert answers 500.
   */
  def createQualitometerPoint(message: JsValue): String =
    message.validate[QualitometerPoint](QualitometerPoint.reads).fold(
      error => badRequest(JsError(error)),
      point => qualitometerPointDao.insert(point, point.codequalitometre) match {
        case Some(created) => Json.toJson(created).toString
        case None => Json.obj("error" -> 500).toString
      })

  /**
   * Each (point, x, y) tuple from the DAO is written as an object with those three keys.
   */
  def getLocations(message: JsValue): String =
    message.validate[Double](qualitometerPointsReads).fold(
      error => badRequest(JsError(error)),
      id => Json.toJson(qualitometerDao.getPointLocations(id).map {
        case (point, x, y) => Json.obj("point" -> point, "x" -> x, "y" -> y)
      }).toString)

  /**
   * Qualitometer.qualitometerWaterShedReads gives the watershed as a Double.
   */
  def getQualitometerByWaterShed(message: JsValue): String =
    message.validate[Double](Qualitometer.qualitometerWaterShedReads).fold(
      error => badRequest(JsError(error)),
      watershed => Json.toJson(qualitometerDao.getByWatershed(watershed)).toString)

  /**
   * The water mass code comes from CommonReadUtil.codeReads.
   */
  def getQualitometerByWatermass(message: JsValue): String =
    message.validate[String](CommonReadUtil.codeReads).fold(
      error => badRequest(JsError(error)),
      code => Json.toJson(qualitometerDao.getByWatermass(code)).toString)

  /**
   * The two parts read by qualitometerContactReads go to updateContact in that order.
   */
  def updateContact(message: JsValue): String =
    message.validate(Qualitometer.qualitometerContactReads).fold(
      error => badRequest(JsError(error)),
      contact => Json.obj("update" -> qualitometerDao.updateContact(contact._1, contact._2)).toString)

  /**
   * The four values read are id, x, y and projection, passed to updateLocalisation in that order.
   */
  def updateLocalisation(message: JsValue): String =
    message.validate(Qualitometer.qualitometerLocalisationReads).fold(
      error => badRequest(JsError(error)),
      localisation => {
        val (id, x, y, projection) = localisation
        Json.obj("update" -> qualitometerDao.updateLocalisation(id, x, y, projection)).toString
      })

  /**
   * The user is required but not used; the DAO's light list is answered.
   */
  def getAllQualitometersWithGeoOutput(message: JsValue): String =
    message.validate[String](CommonReadUtil.userReads).fold(
      error => badRequest(JsError(error)),
      _ => Json.toJson(qualitometerDao.getAllLight()).toString)

  /**
   * The ids read from "ids" select the qualitometers; getQualitometerByUserlist uses the same
   * getAll.
   */
  def getQualitometerByIds(message: JsValue): String =
    message.validate[Seq[Double]](qualitometerIdsReads).fold(
      error => badRequest(JsError(error)),
      ids => Json.toJson(qualitometerDao.getAll(ids)).toString)

  /**
   * The ids come from QualitometerProducers.qualitometerProducersReads.
   */
  def getQualitometerProducers(message: JsValue): String =
    message.validate[Seq[Double]](QualitometerProducers.qualitometerProducersReads).fold(
      error => badRequest(JsError(error)),
      ids => Json.toJson(qualitometerDao.getProducers(ids)).toString)

  /**
   * The message is ignored; every network link is answered.
   */
  def getAllNetworkLinks(message: JsValue): String = Json.toJson(networkLinkDao.getAll()).toString
}
