/*
 * Holds a declaration with its survey name and year, its point count and its requested, attributed
 * and authorized volumes, built from a database row by column name and only written to JSON. The
 * query feeding parser must alias its columns as the names read here, including nbpoints and the
 * three volume columns.
 */
package fr.belrabex.daeau.agri_mobile.survey.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, Writes}

/**
 * A declaration with its survey, its number of declared points and the volumes of its usages:
 * requested (agri_prel_usages_previ), attributed and authorized (agri_prel_volumes).
 */
case class DeclarationWithStats(idDeclaration: Long, idExploitation: Option[Long], idSurvey: Long,
                                surveyName: Option[String], year: Option[Int], lastStep: Option[Int],
                                statusCode: Option[Int], nbPoints: Int, requestedVolume: Option[Double],
                                attributedVolume: Option[Double], authorizedVolume: Option[Double])

object DeclarationWithStats {
  val parser: RowParser[DeclarationWithStats] = {
    // nbpoints is read as a plain Int, so a null count fails the row parse, while null volumes
    // simply stay None.
    get[Long]("id") ~
      get[Option[Long]]("codeexploitation") ~
      get[Long]("enqueteid") ~
      get[Option[String]]("libelle") ~
      get[Option[Int]]("annee") ~
      get[Option[Int]]("derniereetape") ~
      get[Option[Int]]("statut") ~
      get[Int]("nbpoints") ~
      get[Option[Double]]("volumedemande") ~
      get[Option[Double]]("volumeattribue") ~
      get[Option[Double]]("volumeautorise") map {
      case idDeclaration ~ idExploitation ~ idSurvey ~ surveyName ~ year ~ lastStep ~ statusCode ~ nbPoints ~
        requestedVolume ~ attributedVolume ~ authorizedVolume =>
        DeclarationWithStats(idDeclaration, idExploitation, idSurvey, surveyName, year, lastStep, statusCode, nbPoints,
          requestedVolume, attributedVolume, authorizedVolume)
    }
  }

  /**
   * Only Writes is defined, so this type cannot be read back from JSON.
   */
  implicit val writer: Writes[DeclarationWithStats] = Json.writes[DeclarationWithStats]
}
