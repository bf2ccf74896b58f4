/*
 * Pairs a survey's name, year, type and end date with its number of declarations and writes it to
 * JSON; the Joda writes import supplies the DateTime format.
 */
package fr.belrabex.daeau.agri_mobile.survey.domain

import org.joda.time.DateTime
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/**
 * A survey with the number of its declarations.
 */
case class SurveyWithStats(idSurvey: Long, name: Option[String], year: Option[Int], surveyType: Option[Int],
                           endDate: Option[DateTime], nbDeclarations: Int)

object SurveyWithStats {
  implicit val writer: Writes[SurveyWithStats] = Json.writes[SurveyWithStats]
}
