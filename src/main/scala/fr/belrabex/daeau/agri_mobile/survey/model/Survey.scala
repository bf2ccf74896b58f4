package fr.belrabex.daeau.agri_mobile.survey.model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/**
 * A survey (agri_enquetes).
 */
case class Survey(idSurvey: Long, name: Option[String], year: Option[Int], surveyType: Option[Int],
                  endDate: Option[DateTime], authorizationDate: Option[DateTime],
                  contributorId: Option[Long], cmsId: Option[Long], comment: Option[String])

object Survey {
  /**
   * Columns are read by position, so the first nine columns of agri_enquetes must be, in this
   * order: id, libelle, annee, typeenquete, datefin, dateautorisation, codeintervenant, idcms,
   * commentaires. "select *" over agri_enquetes joined to another table (listed first) reads the
   * same way.
   */
  val parser: RowParser[Survey] = {
    get[Long](1) ~
      get[Option[String]](2) ~
      get[Option[Int]](3) ~
      get[Option[Int]](4) ~
      get[Option[DateTime]](5) ~
      get[Option[DateTime]](6) ~
      get[Option[Long]](7) ~
      get[Option[Long]](8) ~
      get[Option[String]](9) map {
      case idSurvey ~ name ~ year ~ surveyType ~ endDate ~ authorizationDate ~ contributorId ~ cmsId ~ comment =>
        Survey(idSurvey, name, year, surveyType, endDate, authorizationDate, contributorId, cmsId, comment)
    }
  }

  implicit val writer: Writes[Survey] = Json.writes[Survey]
}
