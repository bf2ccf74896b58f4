/*
 * Gathers a declaration, its operator and its farm into one flat, JSON-serialisable record for
 * editing or printing. Each auxiliary constructor copies identifiers and text from the domain
 * objects and looks up the status label through the implicit SandreCodeDao. It also builds an
 * EditionDeclarationTableau from the installations, users, volumes, antifreeze volumes, year and a
 * filtered soil-type list. The second constructor differs from the first only in forwarding the
 * real and requested use summaries. The companion derives the Play JSON Format used to serialise
 * the result.
 */
package domain.edition.agri

import ai.x.play.json.Jsonx
import fr.belrabex.daeau.agri_mobile.exploitation.domain.ExploitationWithLinks
import fr.belrabex.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import fr.belrabex.daeau.agri_mobile.survey.domain.DeclarationWithLinks
import domain.edition.agri.declaration._
import fr.belrabex.daeau.referentials.contributor.model.ContributorWithLinks
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format
import util.EditionUtil

/**
 * In the auxiliary constructors, nameContributor takes the operator's name and
 * internalIdContributor takes the farm's codification, not a contributor field. The six link_
 * fields default to None.
 */
case class EditionDeclaration (idDeclaration: Option[Long],
                               idContributor: Option[Long],
                               nameContributor: Option[String],
                               internalIdContributor: Option[String],
                               statusCode: Option[Int],
                               statusLabel: Option[String],
                               updateDate: Option[String],
                               updateLogin: Option[String],
                               comment: Option[String],
                               endDate: Option[String],
                               link_declarationInstallation: Option[Seq[EditionSamplingPoint]] = None,
                               link_users: Option[Seq[EditionUser]] = None,
                               link_legalUsers: Option[Seq[EditionLegalUser]] = None,
                               link_variousUsers: Option[Seq[EditionVariousUser]] = None,
                               link_uses_real_summary: Option[Seq[EditionUseRealSummary]] = None,
                               link_uses_requested_summary: Option[Seq[EditionUseRequestedSummary]] = None,
                               declarationTableau: Option[EditionDeclarationTableau]) {

  /**
   * Variant without use summaries: both summary fields are set to None. Callers need an implicit
   * SandreCodeDao in scope, because it is queried for the status label and for the soil-type list.
   */
  def this (declaration: DeclarationWithLinks,
            operator: ContributorWithLinks,
            exploitation: ExploitationWithLinks,
            endDate: Option[String],
            link_declarationInstallation: Option[Seq[EditionSamplingPoint]] ,
            link_users: Option[Seq[EditionUser]],
            link_legalUsers: Option[Seq[EditionLegalUser]],
            link_variousUsers: Option[Seq[EditionVariousUser]],
            volumes: Option[Seq[EditionEmptyVolume]],
            volumesAntifreeze: Option[Seq[InstallationUsageProvisional]],
            year: Option[Int]
           )(implicit sandreCodeDao: SandreCodeDao) {

    // A missing status code is looked up as -1, and the label is wrapped in Some whatever the
    // lookup returns. The update date is formatted as day/month/year, for example 05/03/2021. Soil
    // types whose status is 3 are dropped, and those with no status count as -1, so they are kept.
    // The same installation and user sequences fill both the top-level link fields and the
    // tableau.
    this(Some(declaration.idDeclaration),
      Some(declaration.idContributor),
      operator.name,
      exploitation.codification,
      declaration.statusCode,
      Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("DECLARATIONS.STATUT", declaration.statusCode.getOrElse(-1)))),
      declaration.updateDate.map(_.toString("dd/MM/YYYY")),
      declaration.updateLogin,
      declaration.comment,
      endDate,
      link_declarationInstallation,
      link_users,
      link_legalUsers,
      link_variousUsers,
      None,
      None,
      Some(new EditionDeclarationTableau(link_declarationInstallation, link_users, volumes, volumesAntifreeze,
        sandreCodeDao.getSandreList("USAGES.TYPES_SOLS").filter(_.status.getOrElse(-1) != 3), year, exploitation.codification))
    )

  }

  /**
   * Same mapping as the other auxiliary constructor, but the real and requested use summaries are
   * passed through instead of being set to None.
   */
  def this (declaration: DeclarationWithLinks,
            operator: ContributorWithLinks,
            exploitation: ExploitationWithLinks,
            endDate: Option[String],
            link_declarationInstallation: Option[Seq[EditionSamplingPoint]] ,
            link_users: Option[Seq[EditionUser]],
            link_legalUsers: Option[Seq[EditionLegalUser]],
            link_variousUsers: Option[Seq[EditionVariousUser]],
            link_uses_real_summary: Option[Seq[EditionUseRealSummary]],
            link_uses_requested_summary: Option[Seq[EditionUseRequestedSummary]],
            volumes: Option[Seq[EditionEmptyVolume]],
            volumesAntifreeze: Option[Seq[InstallationUsageProvisional]],
            year: Option[Int]
           )(implicit sandreCodeDao: SandreCodeDao) {

    // The status-label lookup, date format and soil-type filter match the first auxiliary
    // constructor, so a change to one should be made in both.
    this(Some(declaration.idDeclaration),
      Some(declaration.idContributor),
      operator.name,
      exploitation.codification,
      declaration.statusCode,
      Some(EditionUtil.getSandreLabel(sandreCodeDao.findByCode("DECLARATIONS.STATUT", declaration.statusCode.getOrElse(-1)))),
      declaration.updateDate.map(_.toString("dd/MM/YYYY")),
      declaration.updateLogin,
      declaration.comment,
      endDate,
      link_declarationInstallation,
      link_users,
      link_legalUsers,
      link_variousUsers,
      link_uses_real_summary,
      link_uses_requested_summary,
      Some(new EditionDeclarationTableau(link_declarationInstallation, link_users, volumes, volumesAntifreeze,
        sandreCodeDao.getSandreList("USAGES.TYPES_SOLS").filter(_.status.getOrElse(-1) != 3), year, exploitation.codification))
    )

  }

}

object EditionDeclaration {
  /**
   * Defined in the companion so that implicit search finds it wherever an EditionDeclaration is
   * written as JSON. The Jsonx derivation needs an implicit Format for each nested field type,
   * such as EditionSamplingPoint or EditionDeclarationTableau.
   */
  implicit val format: Format[EditionDeclaration] = Jsonx.formatCaseClass[EditionDeclaration]
}
