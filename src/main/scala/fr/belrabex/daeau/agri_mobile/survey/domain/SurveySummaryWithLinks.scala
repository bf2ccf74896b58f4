package fr.belrabex.daeau.agri_mobile.survey.domain

import play.api.libs.json._

/**
 * A survey with the ids of its declarations.
 */
case class SurveySummaryWithLinks(idSurvey: Long, name: Option[String], year: Option[Int], surveyType: Option[Int],
                                  link_declarations: Seq[Long])

object SurveySummaryWithLinks {
  implicit val writer: Writes[SurveySummaryWithLinks] = Json.writes[SurveySummaryWithLinks]
}
