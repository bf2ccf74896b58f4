package fr.belrabex.daeau.agri_mobile.links.survey.parameters

import java.sql.Connection

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormSurveyParamsDao])
trait SurveyParamsDao {
  def getSurveyParamsWC(idSurvey: Long)(implicit c: Connection): Seq[SurveyParam]

  /**
   * Writes each parameter of the survey, replacing its former value; returns the number written.
   */
  def updateSurveyParams(idSurvey: Int, params: Seq[SurveyParam], user: String): Int
}
