/*
 * Models one survey setting as a name and an optional text value, readable from rows and from
 * JSON.
 */
package fr.belrabex.daeau.agri_mobile.links.survey.parameters

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Reads}

/**
 * A setting of a survey (agri_enquetes_parametres), such as usagesInNotification.
 */
case class SurveyParam(parameter: String, value: Option[String])

object SurveyParam {
  val parser: RowParser[SurveyParam] = {
    get[String]("parametre") ~ get[Option[String]]("valeur") map {
      case parameter ~ value => SurveyParam(parameter, value)
    }
  }

  /**
   * A missing or null value in the JSON gives None, while parameter is required.
   */
  implicit val reads: Reads[SurveyParam] = Json.reads[SurveyParam]
}
