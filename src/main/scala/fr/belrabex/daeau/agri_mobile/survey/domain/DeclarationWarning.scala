package fr.belrabex.daeau.agri_mobile.survey.domain

import play.api.libs.json._

/**
 * A control message about the declaration of an exploitation in a survey.
 */
case class DeclarationWarning(idExploitation: Long, codification: Option[String], warning: String)

object DeclarationWarning {
  implicit val writer: Writes[DeclarationWarning] = Json.writes[DeclarationWarning]
}
