/*
 * Turns incoming JSON messages about exploitation and survey events into JSON reply strings,
 * backed by one DAO for each event kind. The list methods serialize everything the DAO returns and
 * ignore the message. The lookup methods read the whole message as an integer id. The create
 * methods read it as an array of events and reply with the DAO's insert result under the key
 * "insert". Any validation failure is turned into an error string by ErrorUtil with the injected
 * logger.
 */
package controllers

import javax.inject.Inject

import domain.exploitation.events.itf.ExploitationEventsDao
import domain.exploitation.events.model.ExploitationEvent
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}
import domain.survey.events.model.SurveyEvent._
import domain.exploitation.events.model.ExploitationEvent._
import domain.survey.events.itf.SurveyEventsDao
import fr.belrabex.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.belrabex.utils.CommonReadUtil._

class EventsController @Inject()(implicit database: Database,
                                 logUtil: LogUtil,
                                 exploitationEventsDao: ExploitationEventsDao,
                                 surveyEventsDao: SurveyEventsDao) {
  def getAllExploitationsEvents(message: JsValue): String = {
    Json.toJson(exploitationEventsDao.getAll()).toString
  }

  def getExploitationEvents(message: JsValue): String = {
    // The message itself must be a bare JSON number such as 7, not an object holding an id field.
    message.validate[Int].fold(
      errors => ErrorUtil.getJsonError(logUtil, "Can't validate id from json : " + errors),
      idRead => Json.toJson(exploitationEventsDao.getByExploitation(idRead)).toString
    )
  }

  def createExploitationEvents(message: JsValue): String = {
    // A Seq only validates if every element does, so one malformed event rejects the whole array
    // and nothing is inserted.
    message.validate[Seq[ExploitationEvent]].fold(
      errors => ErrorUtil.getJsonError(logUtil, "Can't reads events array from path : " + errors),
      events => Json.obj("insert" -> exploitationEventsDao.insert(events)).toString
    )
  }

  def getAllSurveysEvents(message: JsValue): String = {
    Json.toJson(surveyEventsDao.getAll()).toString
  }

  def getSurveyEvents(message: JsValue): String = {
    message.validate[Int].fold(
      errors => ErrorUtil.getJsonError(logUtil, "Can't validate id from json : " + errors),
      idRead => Json.toJson(surveyEventsDao.getBySurvey(idRead)).toString
    )
  }

  def createSurveyEvents(message: JsValue): String = {
    // The Reads for SurveyEvent comes from the wildcard import of its companion object.
    message.validate[Seq[domain.survey.events.model.SurveyEvent]].fold(
      errors => ErrorUtil.getJsonError(logUtil, "Can't reads events array from path : " + errors),
      events => Json.obj("insert" -> surveyEventsDao.insert(events)).toString
    )
  }
}
