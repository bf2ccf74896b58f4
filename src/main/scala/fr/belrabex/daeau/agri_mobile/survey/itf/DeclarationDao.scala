package fr.belrabex.daeau.agri_mobile.survey.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.agri_mobile.links.declaration.volume.DeclarationVolumes
import fr.belrabex.daeau.agri_mobile.survey.anorms.AnormDeclarationDao
import fr.belrabex.daeau.agri_mobile.survey.domain.Input.DeclarationIdCommentInput
import fr.belrabex.daeau.agri_mobile.survey.domain.{DeclarationWithLinks, DeclarationWithStats}

@ImplementedBy(classOf[AnormDeclarationDao])
trait DeclarationDao {
  def getDeclaration(idDeclaration: Long): Option[DeclarationWithLinks]

  /** The declaration of the exploitation in its latest survey. */
  def getDeclarationByIdExploitation(idExploitation: Int, login: String): Option[DeclarationWithLinks]

  def getLastDeclarationWithStats(idExploitation: Int): Option[DeclarationWithStats]

  def getExploitationDeclarationsWithStats(idExploitation: Int): Seq[DeclarationWithStats]

  def updateDeclarationWithLinks(idExploitation: Long, login: String, declaration: DeclarationWithLinks): Int

  /**
   * Keeps the comment of each declaration of the survey and writes the attributed and authorized
   * volumes of the usages, authorized by login now; returns the number of rows written.
   */
  def validateDeclarations(declarationIds: Seq[DeclarationIdCommentInput], declarationVolumes: Seq[DeclarationVolumes],
                           idSurvey: Long, login: String): Int
}
