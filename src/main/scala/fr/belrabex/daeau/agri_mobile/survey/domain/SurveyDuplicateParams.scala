package fr.belrabex.daeau.agri_mobile.survey.domain

import play.api.libs.json._

/**
 * The survey to copy and the name, year and type of the copy.
 */
case class SurveyDuplicateParams(idToDuplicate: Long, name: Option[String], yearSurvey: Option[Int], typeSurvey: Option[Int])

object SurveyDuplicateParams {
  implicit val reads: Reads[SurveyDuplicateParams] = Json.reads[SurveyDuplicateParams]
}
