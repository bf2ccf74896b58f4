/*
 * Reads, creates, changes, copies and deletes surveys, and also sets exploitation administrators
 * and checks for missing declarations. Single-row writes use a plain connection. Creation and
 * duplication use a transaction because they compute the next id as max plus one before inserting.
 * Query results are mapped to Survey or to the summary types of the domain package.
 */
package fr.belrabex.daeau.agri_mobile.survey.anorms

import anorm.SqlParser._
import anorm._
import fr.belrabex.daeau.agri_mobile.survey.domain._
import fr.belrabex.daeau.agri_mobile.survey.itf.SurveyDao
import fr.belrabex.daeau.agri_mobile.survey.model.Survey
import javax.inject.{Inject, Singleton}
import play.api.db.Database

/**
 * SurveyDao on agri_enquetes, agri_declarations and agri_exploitations.
 */
@Singleton
class AnormSurveyDao @Inject()(implicit database: Database) extends SurveyDao {

  /**
   * Carries every field that getSurvey returns, so a field added to both types must be passed here
   * too.
   */
  private def toSurveyWithLinks(s: Survey): SurveyWithLinks =
    SurveyWithLinks(s.idSurvey, s.name, s.year, s.surveyType, s.endDate, s.authorizationDate, s.contributorId, s.cmsId, s.comment)

  override def getSurvey(idSurvey: Long): Option[SurveyWithLinks] = database.withConnection { implicit c =>
    // select * relies on Survey.parser finding its columns by name in agri_enquetes.
    SQL"select * from agri_enquetes where id = $idSurvey".as(Survey.parser.singleOpt).map(toSurveyWithLinks)
  }

  // No rule of the code ties a survey to a login: the survey is read by its id alone.
  override def getSurvey(idSurvey: Long, login: String): Option[SurveyWithLinks] = getSurvey(idSurvey)

  override def getSurveys: Seq[Survey] = database.withConnection { implicit c =>
    SQL"select * from agri_enquetes order by id".as(Survey.parser.*)
  }

  override def getSurveysWithStats: Seq[SurveyWithStats] = database.withConnection { implicit c =>
    // The left join keeps a survey with no declaration, and count(d.id) skips its null id, so such
    // a survey shows nb 0. Columns are read by position, 1 to 6.
    SQL"""select e.id, e.libelle, e.annee, e.typeenquete, e.datefin, count(d.id)::int nb
          from agri_enquetes e left join agri_declarations d on (d.enqueteid = e.id)
          group by e.id, e.libelle, e.annee, e.typeenquete, e.datefin order by e.id""".as(
      (get[Long](1) ~ get[Option[String]](2) ~ get[Option[Int]](3) ~ get[Option[Int]](4) ~
        get[Option[org.joda.time.DateTime]](5) ~ get[Int](6)).map {
        case id ~ name ~ year ~ surveyType ~ endDate ~ nb => SurveyWithStats(id, name, year, surveyType, endDate, nb)
      }.*)
  }

  override def getSurveyWithDeclarationsIds: Seq[SurveySummaryWithLinks] = database.withConnection { implicit c =>
    // Runs two queries and groups in memory. groupBy keeps each survey's ids in ascending order,
    // and a survey without declarations gets Nil.
    val declarations = SQL"select enqueteid, id from agri_declarations order by id"
      .as((get[Long](1) ~ get[Long](2)).map { case s ~ d => (s, d) }.*).groupBy(_._1)
    SQL"select * from agri_enquetes order by id".as(Survey.parser.*).map(s =>
      SurveySummaryWithLinks(s.idSurvey, s.name, s.year, s.surveyType, declarations.getOrElse(s.idSurvey, Nil).map(_._2)))
  }

  override def createSurvey(survey: SurveyWithLinks, user: String): Long = database.withTransaction { implicit c =>
    // Computes max plus one inside the transaction, so an empty table gives 1.
    val id = SQL"select coalesce(max(id), 0) + 1 from agri_enquetes".as(scalar[Long].single)
    SQL"""insert into agri_enquetes (id, libelle, annee, typeenquete, datefin, dateautorisation, codeintervenant, idcms,
          commentaires, datemaj, loginmaj)
          values ($id, ${survey.name}, ${survey.year}, ${survey.surveyType}, ${survey.endDate.map(_.toDate)},
          ${survey.authorizationDate.map(_.toDate)}, ${survey.contributorId}, ${survey.cmsId}, ${survey.comment}, now(), $user)"""
      .executeUpdate()
    // The new id is returned as computed, and the insert count is not checked.
    id
  }

  override def updateSurvey(idSurvey: Long, user: String, survey: Option[SurveyWithLinks]): Int = database.withConnection { implicit c =>
    // Some updates every field and None deletes the survey. The result is the number of rows
    // changed.
    survey match {
      case Some(s) =>
        SQL"""update agri_enquetes set libelle = ${s.name}, annee = ${s.year}, typeenquete = ${s.surveyType},
              datefin = ${s.endDate.map(_.toDate)}, dateautorisation = ${s.authorizationDate.map(_.toDate)},
              codeintervenant = ${s.contributorId}, idcms = ${s.cmsId}, commentaires = ${s.comment},
              datemaj = now(), loginmaj = $user
              where id = $idSurvey""".executeUpdate()
      case None => SQL"delete from agri_enquetes where id = $idSurvey".executeUpdate()
    }
  }

  override def duplicateSurvey(params: SurveyDuplicateParams): (Long, Long) = database.withTransaction { implicit c =>
    val id = SQL"select coalesce(max(id), 0) + 1 from agri_enquetes".as(scalar[Long].single)
    // Name, year and type come from params, and the other fields come from the source survey,
    // including its loginmaj. If idToDuplicate matches no survey, nothing is inserted and the
    // result is (new id, 0).
    val inserted = SQL"""insert into agri_enquetes (id, libelle, annee, typeenquete, datefin, dateautorisation, codeintervenant,
          idcms, commentaires, datemaj, loginmaj)
          select $id, ${params.name}, ${params.yearSurvey}, ${params.typeSurvey}, datefin, dateautorisation, codeintervenant,
          idcms, commentaires, now(), loginmaj from agri_enquetes where id = ${params.idToDuplicate}""".executeUpdate()
    (id, inserted.toLong)
  }

  /**
   * Only an existing link between the login and the exploitation is flagged. If there is none, the
   * result is 0 and no row is created.
   */
  override def changeAdminExploitation(user: String, idExploitation: Int): Int = database.withConnection { implicit c =>
    SQL"""update agri_exploitations_utilisateurs set administrateur = true
          where login = $user and codeexploitation = $idExploitation""".executeUpdate()
  }

  override def deleteAdminExploitation(user: String, idExploitation: Int): Int = database.withConnection { implicit c =>
    SQL"""update agri_exploitations_utilisateurs set administrateur = false
          where login = $user and codeexploitation = $idExploitation""".executeUpdate()
  }

  /**
   * One warning for each given exploitation that has no declaration in the survey.
   */
  override def controlSurveyDeclarations(idSurvey: Long, idExploitations: Seq[Long], year: Int, forceCheck: Boolean): Seq[DeclarationWarning] =
    // An empty list returns Nil without a query, because "in ()" is not valid SQL.
    if (idExploitations.isEmpty) Nil else database.withConnection { implicit c =>
      // Anorm expands the Seq into one bound parameter per id. With ids 4 and 9, where only 4 has
      // a declaration in the survey, one warning is returned, for 9.
      SQL"""select ae.codeexploitation, ae.codification from agri_exploitations ae
            where ae.codeexploitation in ($idExploitations)
            and not exists (select 1 from agri_declarations ad where ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
            order by ae.codeexploitation""".as((get[Long](1) ~ get[Option[String]](2)).map {
        case id ~ codification => DeclarationWarning(id, codification, "Aucune déclaration pour cette enquête")
      }.*)
    }
}
