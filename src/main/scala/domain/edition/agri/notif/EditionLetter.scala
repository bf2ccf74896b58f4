/*
 * Gathers the CMS text, the recipient's postal address and the survey details printed at the head
 * of a notification letter into one JSON-serialisable record.
 */
package domain.edition.agri.notif

import fr.belrabex.daeau.agri_mobile.survey.model.{Declaration, Survey}
import fr.belrabex.daeau.referentials.contributor.model.{Contributor, ContributorWithLinks}
import model.Cms
import play.api.libs.json.{Format, Json}

/**
 * The letter heading a notification: the CMS text, the irrigator's address and the survey.
 */
case class EditionLetter(title: Option[String],
                         subtitle: Option[String],
                         content: Option[String],
                         link: Option[String],
                         nameSampler: Option[String],
                         roadSampler: Option[String],
                         addressComplementSampler: Option[String],
                         postalCodeSampler: Option[String],
                         citySampler: Option[String],
                         codification: Option[String],
                         organizationName: Option[String],
                         surveyName: Option[String],
                         year: Option[Int],
                         idDeclaration: Option[Long]) {

  /**
   * The CMS comment becomes the letter content. The city arrives already resolved instead of being
   * read from the sampler. organizationName is None when no organization is given or it has no
   * name. idDeclaration is always Some, taken from the declaration.
   */
  def this(cms: Cms, sampler: ContributorWithLinks, city: Option[String], link: Option[String],
           organization: Option[Contributor], codification: Option[String], survey: Survey, declaration: Declaration) =
    this(cms.title, cms.subtitle, cms.comment, link, sampler.name, sampler.road, sampler.addressComplement,
      sampler.postalCode, city, codification, organization.flatMap(_.name), survey.name, survey.year,
      Some(declaration.idDeclaration))
}

object EditionLetter {
  /**
   * The macro-derived Format uses field names as JSON keys and omits None fields on write.
   */
  implicit val format: Format[EditionLetter] = Json.format[EditionLetter]
}
