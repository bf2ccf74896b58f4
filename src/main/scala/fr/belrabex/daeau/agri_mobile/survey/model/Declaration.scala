/*
 * Holds a light declaration of an exploitation in a survey, read by column name from a database
 * row.
 */
package fr.belrabex.daeau.agri_mobile.survey.model

import anorm.SqlParser._
import anorm._

/**
 * A declaration of an exploitation in a survey (agri_declarations).
 */
case class Declaration(idDeclaration: Long, idExploitation: Option[Long], idSurvey: Option[Long],
                       lastStep: Option[Int], comment: Option[String])

object Declaration {
  val parser: RowParser[Declaration] = {
    // Unlike DeclarationWithLinks, enqueteid is optional here, so a null survey id parses as None
    // instead of failing.
    get[Long]("id") ~
      get[Option[Long]]("codeexploitation") ~
      get[Option[Long]]("enqueteid") ~
      get[Option[Int]]("derniereetape") ~
      get[Option[String]]("commentaires") map {
      case idDeclaration ~ idExploitation ~ idSurvey ~ lastStep ~ comment =>
        Declaration(idDeclaration, idExploitation, idSurvey, lastStep, comment)
    }
  }
}
