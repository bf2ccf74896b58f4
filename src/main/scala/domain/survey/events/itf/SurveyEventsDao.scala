/*
 * Declares data access for survey events: read all or by survey id, insert and update in batches,
 * and delete by survey and event id.
 */
package domain.survey.events.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import domain.survey.events.anorm.AnormSurveyEventsDao
import domain.survey.events.model.SurveyEvent

/**
 * Guice injects AnormSurveyEventsDao wherever this trait is requested and no explicit binding
 * exists.
 */
@ImplementedBy(classOf[AnormSurveyEventsDao])
trait SurveyEventsDao {
  def getAll(): Seq[SurveyEvent]
  /**
   * Each WC variant takes the caller's implicit Connection, so several calls can run on one
   * connection.
   */
  def getAllWC()(implicit c:Connection): Seq[SurveyEvent]
  def getBySurvey(idSurvey: Long): Seq[SurveyEvent]
  def getBySurveyWC(idSurvey: Long)(implicit c:Connection): Seq[SurveyEvent]
  def insert(surveyEvent: Seq[SurveyEvent]): Int
  def insertWC(surveyEvent: Seq[SurveyEvent])(implicit c:Connection): Int
  def update(surveyEvent: Seq[SurveyEvent]): Int
  def updateWC(surveyEvent: Seq[SurveyEvent])(implicit c:Connection): Int
  def delete(idSurvey: Long, idEvent: Long): Int
  def deleteWC(idSurvey: Long, idEvent: Long)(implicit c:Connection): Int
}
