package fr.belrabex.daeau.agri_mobile.survey.domain

import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/**
 * A survey as the survey module reads and writes it. idSurvey defaults to 0 when a new survey is
 * sent without one.
 */
case class SurveyWithLinks(idSurvey: Long = 0, name: Option[String] = None, year: Option[Int] = None,
                           surveyType: Option[Int] = None, endDate: Option[DateTime] = None,
                           authorizationDate: Option[DateTime] = None, contributorId: Option[Long] = None,
                           cmsId: Option[Long] = None, comment: Option[String] = None)

object SurveyWithLinks {
  implicit val format: Format[SurveyWithLinks] = Json.using[Json.WithDefaultValues].format[SurveyWithLinks]
}
