package fr.belrabex.daeau.agri_mobile.survey.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.agri_mobile.survey.anorms.AnormSurveyDao
import fr.belrabex.daeau.agri_mobile.survey.domain._
import fr.belrabex.daeau.agri_mobile.survey.model.Survey

@ImplementedBy(classOf[AnormSurveyDao])
trait SurveyDao {
  def getSurvey(idSurvey: Long): Option[SurveyWithLinks]
  def getSurvey(idSurvey: Long, login: String): Option[SurveyWithLinks]
  def getSurveys: Seq[Survey]
  def getSurveysWithStats: Seq[SurveyWithStats]
  def getSurveyWithDeclarationsIds: Seq[SurveySummaryWithLinks]
  def createSurvey(survey: SurveyWithLinks, user: String): Long
  /**
   * With a survey, updates the survey idSurvey; with None, deletes it.
   */
  def updateSurvey(idSurvey: Long, user: String, survey: Option[SurveyWithLinks]): Int
  /**
   * Returns the new survey id and the number of rows inserted (0 when the survey to copy is not found).
   */
  def duplicateSurvey(params: SurveyDuplicateParams): (Long, Long)
  def changeAdminExploitation(user: String, idExploitation: Int): Int
  def deleteAdminExploitation(user: String, idExploitation: Int): Int
  def controlSurveyDeclarations(idSurvey: Long, idExploitations: Seq[Long], year: Int, forceCheck: Boolean): Seq[DeclarationWarning]
}
