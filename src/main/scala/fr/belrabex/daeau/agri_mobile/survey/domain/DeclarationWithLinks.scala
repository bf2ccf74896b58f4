/*
 * Models a declaration of an exploitation in a survey, read from a database row by column name
 * with Anorm and converted to and from JSON. The row parser turns a missing manager into
 * idContributor 0, and the JSON format fills absent keys with the constructor defaults, so partial
 * objects can be read.
 */
package fr.belrabex.daeau.agri_mobile.survey.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/**
 * A declaration of an exploitation in a survey (agri_declarations). idContributor is the manager of
 * the exploitation, 0 when it has none.
 */
case class DeclarationWithLinks(idDeclaration: Long, idContributor: Long = 0, idExploitation: Option[Long] = None,
                                idSurvey: Long = 0, lastStep: Option[Int] = None, statusCode: Option[Int] = None,
                                comment: Option[String] = None, updateDate: Option[DateTime] = None,
                                updateLogin: Option[String] = None)

object DeclarationWithLinks {
  /** Reads the columns of agri_declarations (ad) and codegestionnaire of agri_exploitations. */
  val parser: RowParser[DeclarationWithLinks] = {
    get[Long]("id") ~
      get[Option[Long]]("codegestionnaire") ~
      get[Option[Long]]("codeexploitation") ~
      get[Long]("enqueteid") ~
      get[Option[Int]]("derniereetape") ~
      get[Option[Int]]("statut") ~
      get[Option[String]]("commentaires") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("loginmaj") map {
      // A null codegestionnaire, e.g. an exploitation without manager, gives idContributor 0
      // instead of None.
      case idDeclaration ~ idContributor ~ idExploitation ~ idSurvey ~ lastStep ~ statusCode ~ comment ~ updateDate ~ updateLogin =>
        DeclarationWithLinks(idDeclaration, idContributor.getOrElse(0), idExploitation, idSurvey, lastStep, statusCode,
          comment, updateDate, updateLogin)
    }
  }

  /**
   * WithDefaultValues makes absent keys take the constructor defaults, e.g. {"idDeclaration": 5}
   * reads with idContributor 0, idSurvey 0 and every Option None.
   */
  implicit val format: Format[DeclarationWithLinks] = Json.using[Json.WithDefaultValues].format[DeclarationWithLinks]
}
