/*
 * Builds a flat record of a user's identity, contact and address details, with every field
 * optional, for use in a declaration edition. It takes its data from either a stored contributor
 * or an updated contributor. Both auxiliary constructors resolve the city name through an implicit
 * CityDao, reformat phone numbers and the SIRET with StringUtil, and render the birth date as
 * text. The companion supplies a play-json Format so the record can be serialized.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Jsonx
import fr.belrabex.daeau.agri_mobile.links.declaration.updatedContributor.UpdatedContributorWithLinks
import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.referentials.contributor.model.{Contributor, ContributorWithLinks}
import fr.belrabex.utils.StringUtil
import org.joda.time.DateTime
import play.api.libs.json.Format

/**
 * The primary constructor takes already-formatted strings; only organizationName and
 * organizationDepartment have defaults (None).
 */
case class EditionUser(
                        idUser: Option[Long],
                        nameUser: Option[String],
                        legalRepName: Option[String],
                        birthDateUser: Option[String],
                        addressUser: Option[String],
                        additionalAddressUser: Option[String],
                        cityUser: Option[String],
                        postalCodeUser: Option[String],
                        phoneUser: Option[String],
                        mobilePhoneUser: Option[String],
                        faxUser: Option[String],
                        emailUser: Option[String],
                        siretUser: Option[String],
                        unformatedSiretUser: Option[String],
                        pacageUser: Option[String],
                        commentUser: Option[String],
                        sandreUser: Option[String],
                        interlocutorAE: Option[String],
                        organizationName: Option[String] = None,
                        organizationDepartment: Option[String] = None
                      ) {

  /**
   * Fills the record from a stored contributor; pacage, birth date, interlocutor, organization and
   * legal representative come from the caller, and the comment and sandre come from the
   * contributor.
   */
  def this(contributor: ContributorWithLinks,
           pacageUser: Option[String],
           birthDate: Option[DateTime],
           interlocutorAE: Option[String],
           organization: Option[Contributor],
           legalRepName: Option[String])(implicit cityDao: CityDao) =
    // The three phone fields and siretUser are always Some: a missing source value is passed to
    // the formatter as "". The raw SIRET is kept in unformatedSiretUser. The city lookup receives
    // "" when no city code is set. An organization without a name or department yields Some("")
    // rather than None.
    this(
      Some(contributor.id),
      contributor.name,
      legalRepName,
      birthDate.map(c => c.toString("dd/MM/YYYY")),
      contributor.road,
      contributor.addressComplement,
      cityDao.get(contributor.cityCode.getOrElse("")).flatMap(_.name),
      contributor.postalCode,
      Some(StringUtil.formatPhoneNumber(contributor.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contributor.mobile.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contributor.fax.getOrElse(""))),
      contributor.email,
      Some(StringUtil.formatSiret(contributor.siret.getOrElse(""))),
      contributor.siret,
      pacageUser,
      contributor.comments,
      contributor.sandre,
      interlocutorAE,
      organization.map(_.name.getOrElse("")),
      organization.map(_.department.getOrElse(""))
    )

  /**
   * Same mapping from an updated contributor, but the id stays optional, pacage is read from the
   * contributor, sandre comes from the caller and the comment is fixed to Some("").
   */
  def this(updatedContributor: UpdatedContributorWithLinks,
            birthDate: Option[DateTime],
           sandre: Option[String],
           interlocutorAE: Option[String],
           organization: Option[Contributor],
           legalRepName: Option[String])(implicit cityDao: CityDao) =
    this(
      updatedContributor.idContributor,
      updatedContributor.name,
      legalRepName,
      birthDate.map(c => c.toString("dd/MM/YYYY")),
      updatedContributor.road,
      updatedContributor.addressComplement,
      cityDao.get(updatedContributor.cityCode.getOrElse("")).flatMap(_.name),
      updatedContributor.postalCode,
      Some(StringUtil.formatPhoneNumber(updatedContributor.phoneTel.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(updatedContributor.mobile.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(updatedContributor.fax.getOrElse(""))),
      updatedContributor.email,
      Some(StringUtil.formatSiret(updatedContributor.siret.getOrElse(""))),
      updatedContributor.siret,
      updatedContributor.pacage,
      Some(""),
      sandre,
      interlocutorAE,
      organization.map(_.name.getOrElse("")),
      organization.map(_.department.getOrElse(""))
    )

}

object EditionUser {
  /**
   * The Format is derived from the case class fields by Jsonx.
   */
  implicit val format: Format[EditionUser] = Jsonx.formatCaseClass[EditionUser]
}
