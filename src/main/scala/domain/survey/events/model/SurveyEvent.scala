/*
 * Converts survey events between database rows and JSON: the row parser builds one event from
 * eleven columns, and the JSON format reads and writes the same fields.
 */
package domain.survey.events.model

import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * updateDate and updateLogin have no defaults, so every construction must supply them.
 */
case class SurveyEvent(idSurvey: Long, number: Option[Long] = None, eventDate: Option[DateTime] = None,
                       comment: Option[String] = None, eventType: Option[String] = None,
                       associateType: Option[String] = None, associateId: Option[Long] = None,
                       closeDate: Option[DateTime] = None, updateDate: Option[DateTime],
                      updateLogin: Option[String], jobexecutionid: Option[Long] = None)

object SurveyEvent {
  // Columns are read by position, in the order of the case class fields
  implicit val parser:RowParser[SurveyEvent] = {
    // Anorm positions start at 1, and idSurvey is the only non-Option column, so a null there
    // fails the row.
    get[Long](1) ~
      get[Option[Long]](2) ~
      get[Option[DateTime]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[Long]](7) ~
      get[Option[DateTime]](8) ~
      get[Option[DateTime]](9) ~
      get[Option[String]](10) ~
      get[Option[Long]](11) map {
      case idSurvey ~ number ~ eventDate ~ comment ~ eventType ~ associateType ~ associateId ~ closeDate ~ updateDate ~ updateLogin ~ jobexecutionid =>
        SurveyEvent(idSurvey, number, eventDate, comment, eventType, associateType, associateId, closeDate, updateDate, updateLogin, jobexecutionid)
    }
  }
  /**
   * The imported JodaReads and JodaWrites supply the DateTime conversions this derived format
   * needs.
   */
  implicit val surveyEventFormat = Jsonx.formatCaseClass[SurveyEvent]
}
