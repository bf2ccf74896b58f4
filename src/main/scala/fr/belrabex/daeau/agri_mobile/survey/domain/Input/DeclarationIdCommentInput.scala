package fr.belrabex.daeau.agri_mobile.survey.domain.Input

import play.api.libs.json.{Json, Reads}

/**
 * A declaration to validate, with the comment to keep on it.
 */
case class DeclarationIdCommentInput(idDeclaration: Long, comment: Option[String])

object DeclarationIdCommentInput {
  implicit val reads: Reads[DeclarationIdCommentInput] = Json.reads[DeclarationIdCommentInput]
}
