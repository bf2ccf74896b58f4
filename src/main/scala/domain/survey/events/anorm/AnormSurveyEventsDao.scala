/*
 * Reads and writes survey events in the evenements_agri_enquetes table through Anorm. Each public
 * method opens its own connection (reads) or transaction (writes) and delegates to its WC twin,
 * which runs on a connection supplied by the caller so that several calls can share one
 * transaction. Events are keyed by survey id plus a per-survey sequence number (numero) that
 * inserts assign. Updates are done as a delete followed by a reinsert of the whole row.
 */
package domain.survey.events.anorm

import java.sql.Connection

import anorm.SqlParser.long
import anorm.SqlStringInterpolation
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database
import domain.survey.events.itf.SurveyEventsDao
import domain.survey.events.model.SurveyEvent

/**
  * SurveyEvent DAO using Anorm
  * @param database The Play DB API.
  */
class AnormSurveyEventsDao @Inject()(implicit database: Database) extends SurveyEventsDao {

  /**
   * Reads use a plain connection, with no transaction.
   */
  override def getAll(): Seq[SurveyEvent] = database.withConnection { implicit c =>
    getAllWC()
  }

  override def getAllWC()(implicit c: Connection): Seq[SurveyEvent] = {
    // The parser is applied with `*`, so an empty table yields an empty Seq rather than an error.
    SQL"""select * from evenements_agri_enquetes""".as(SurveyEvent.parser.*)
  }

  override def getBySurvey(idSurvey: Long): Seq[SurveyEvent] = database.withConnection { implicit c =>
    getBySurveyWC(idSurvey)
  }

  override def getBySurveyWC(idSurvey: Long)(implicit c: Connection): Seq[SurveyEvent] = {
    SQL"""select * from evenements_agri_enquetes where idenquete=$idSurvey""".as(SurveyEvent.parser.*)
  }

  /**
   * Runs in a single transaction, so if any row of the batch throws, none of the batch is
   * committed.
   */
  override def insert(events: Seq[SurveyEvent]): Int = database.withTransaction { implicit c =>
    insertWC(events)
  }

  /**
   * Returns the total rows inserted, summed per event, so an empty Seq returns 0.
   */
  override def insertWC(events: Seq[SurveyEvent])(implicit c: Connection): Int = {
    events.map { event =>
      // The next number is max(numero)+1 for the survey, so its first event gets 1. With a max of
      // 5 the new event gets 6. Each insert is visible to the next iteration, so events in one
      // batch get increasing numbers.
      val newId: Long = (SQL"""select coalesce(max(numero),0) from evenements_agri_enquetes where idenquete = ${event.idSurvey}"""
        .as(long("coalesce").single)) + 1
      // datemaj is always set to the current time, whatever the event carries, and a None date is
      // written as null.
      SQL"""INSERT INTO evenements_agri_enquetes(idenquete, numero, dateevenement, commentaires,
                  type, typeassocie, idassocie, datecloture, datemaj, loginmaj, jobexecutionid)
                VALUES (
                    ${event.idSurvey},
                    $newId,
                    ${event.eventDate.map(_.toDate)},
                    ${event.comment},
                    ${event.eventType},
                    ${event.associateType},
                    ${event.associateId},
                    ${event.closeDate.map(_.toDate)},
                    ${DateTime.now.toDate},
                    ${event.updateLogin},
                    ${event.jobexecutionid}
                )
            """.executeUpdate()
    }.sum
  }

  override def update(events: Seq[SurveyEvent]): Int = database.withTransaction { implicit c =>
    updateWC(events)
  }

  override def updateWC(events: Seq[SurveyEvent])(implicit c: Connection): Int = {
    events.map { event =>
      // A None number binds as null, and `numero = null` matches no row in SQL, so such an event
      // deletes nothing and is only inserted.
      SQL"""DELETE FROM evenements_agri_enquetes WHERE idenquete = ${event.idSurvey} and numero = ${event.number}""".executeUpdate()
      // An event with number 3 is deleted and reinserted as 3. One with no number gets max+1, e.g.
      // 6 when the survey's max is 5.
      val newId: Long = if (event.number.isEmpty) (SQL"""select coalesce(max(numero),0) from evenements_agri_enquetes where idenquete = ${event.idSurvey}"""
        .as(long("coalesce").single)) + 1 else event.number.get
      SQL"""INSERT INTO evenements_agri_enquetes(idenquete, numero, dateevenement, commentaires,
			  type, typeassocie, idassocie, datecloture, datemaj, loginmaj, jobexecutionid)
            VALUES (
                ${event.idSurvey},
                $newId,
                ${event.eventDate.map(_.toDate)},
                ${event.comment},
                ${event.eventType},
                ${event.associateType},
                ${event.associateId},
                ${event.closeDate.map(_.toDate)},
                ${DateTime.now.toDate},
                ${event.updateLogin},
                ${event.jobexecutionid}
            )
        """.executeUpdate()
    }.sum
  }

  override def delete(idSurvey: Long, idEvent: Long): Int = database.withTransaction { implicit c =>
    deleteWC(idSurvey, idEvent)
  }

  /**
   * Returns the count of deleted rows, which is 0 when no event matches.
   */
  override def deleteWC(idSurvey: Long, idEvent: Long)(implicit c: Connection): Int = {
    SQL"""DELETE FROM evenements_agri_enquetes WHERE idenquete = $idSurvey and numero = $idEvent""".executeUpdate()
  }
}
