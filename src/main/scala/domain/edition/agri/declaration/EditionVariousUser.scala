/*
 * Flattens a contact, with or without an exploitation contributor role, into the display strings
 * of a contributor block. Both public constructors delegate to the private one. That constructor
 * turns the role code into its Sandre label under EXPLOITATIONS.TYPEINTERVENANT, resolves the city
 * name through CityDao and formats the phone numbers.
 */
package domain.edition.agri.declaration

import fr.belrabex.daeau.agri_mobile.links.exploitation.contributors.ExploitationContributor
import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.referentials.contact.Contact
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.belrabex.utils.StringUtil
import play.api.libs.json.{Format, Json}
import util.EditionUtil

/**
 * A contact of the exploitation with its role there, flattened into display strings.
 */
case class EditionVariousUser(idVariousUser: Option[Int],
                              typeVariousUser: Option[String],
                              nameVariousUser: Option[String],
                              addressVariousUser: Option[String],
                              additionalAddressVariousUser: Option[String],
                              cityVariousUser: Option[String],
                              postalCodeVariousUser: Option[String],
                              phoneVariousUser: Option[String],
                              mobilePhoneVariousUser: Option[String],
                              faxVariousUser: Option[String],
                              emailVariousUser: Option[String]) {

  /**
   * This is the shared body of the public constructors. typeVariousUser is None when
   * contributorType is None, and otherwise holds the label EditionUtil.getSandreLabel gives for
   * the looked-up code. Phone, mobile and fax are always Some, formatted from an empty string when
   * the contact has no number.
   */
  private def this(contributorType: Option[Int], contact: Contact, sandreCodeDao: SandreCodeDao, cityDao: CityDao) =
    this(
      Some(contact.id),
      contributorType.map(t => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("EXPLOITATIONS.TYPEINTERVENANT", t))),
      contact.name,
      contact.address,
      contact.additionalAddress,
      cityDao.get(contact.cityCode.getOrElse("")).flatMap(_.name),
      contact.postalCode,
      Some(StringUtil.formatPhoneNumber(contact.phone.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contact.mobile.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contact.fax.getOrElse(""))),
      contact.email)

  /**
   * A contact without a role: the type stays empty.
   */
  def this(contact: Contact, sandreCodeDao: SandreCodeDao, cityDao: CityDao) =
    this(None, contact, sandreCodeDao, cityDao)

  /**
   * Takes the role from the contributor record. A contributor whose contributorType is None yields
   * the same row as the role-less constructor.
   */
  def this(contributor: ExploitationContributor, contact: Contact, sandreCodeDao: SandreCodeDao, cityDao: CityDao) =
    this(contributor.contributorType, contact, sandreCodeDao, cityDao)
}

object EditionVariousUser {
  /**
   * The macro-derived Format uses field names as JSON keys and omits None fields on write.
   */
  implicit val format: Format[EditionVariousUser] = Json.format[EditionVariousUser]
}
