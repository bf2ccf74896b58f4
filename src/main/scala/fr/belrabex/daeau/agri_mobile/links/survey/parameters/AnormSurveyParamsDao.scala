/*
 * Reads and replaces the settings of a survey in agri_enquetes_parametres.
 */
package fr.belrabex.daeau.agri_mobile.links.survey.parameters

import java.sql.Connection

import anorm._
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormSurveyParamsDao @Inject()(implicit database: Database) extends SurveyParamsDao {

  /**
   * Runs on the caller's connection and returns the rows sorted by parameter name.
   */
  override def getSurveyParamsWC(idSurvey: Long)(implicit c: Connection): Seq[SurveyParam] =
    SQL"select parametre, valeur from agri_enquetes_parametres where idenquete = $idSurvey order by parametre"
      .as(SurveyParam.parser.*)

  /**
   * All deletes and inserts share one transaction, so a failure keeps every former value. Only
   * insert counts are summed, so two parameters give 2. A name given twice is written twice and
   * its last value stays.
   */
  override def updateSurveyParams(idSurvey: Int, params: Seq[SurveyParam], user: String): Int = database.withTransaction { implicit c =>
    params.map { param =>
      SQL"delete from agri_enquetes_parametres where idenquete = $idSurvey and parametre = ${param.parameter}".executeUpdate()
      SQL"""insert into agri_enquetes_parametres (idenquete, parametre, valeur, datemaj, loginmaj)
            values ($idSurvey, ${param.parameter}, ${param.value}, now(), $user)""".executeUpdate()
    }.sum
  }
}
