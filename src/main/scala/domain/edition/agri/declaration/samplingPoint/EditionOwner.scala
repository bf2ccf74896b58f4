/*
 * Flattens a referential contact into the owner block of a sampling point. It resolves the city
 * name through CityDao and formats the phone numbers for print. The block has no fax column.
 */
package domain.edition.agri.declaration.samplingPoint

import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.referentials.contact.Contact
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.belrabex.utils.StringUtil
import play.api.libs.json.{Format, Json}

/**
 * The owner of a sampling point, a contact flattened into display strings. Built from an id alone,
 * every other field is empty.
 */
case class EditionOwner(idOwner: Option[Int],
                        nameOwner: Option[String] = None,
                        addressOwner: Option[String] = None,
                        additionalAddressOwner: Option[String] = None,
                        cityOwner: Option[String] = None,
                        postalCodeOwner: Option[String] = None,
                        phoneOwner: Option[String] = None,
                        mobilePhoneOwner: Option[String] = None,
                        emailOwner: Option[String] = None) {

  /**
   * Only phone and mobile are formatted, and each is always Some, built from an empty string when
   * the contact has no number. A contact with no city code makes CityDao.get receive an empty
   * string.
   */
  def this(contact: Contact, sandreCodeDao: SandreCodeDao, cityDao: CityDao) =
    this(
      Some(contact.id),
      contact.name,
      contact.address,
      contact.additionalAddress,
      cityDao.get(contact.cityCode.getOrElse("")).flatMap(_.name),
      contact.postalCode,
      Some(StringUtil.formatPhoneNumber(contact.phone.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contact.mobile.getOrElse(""))),
      contact.email)
}

object EditionOwner {
  /**
   * The macro-derived Format uses field names as JSON keys and omits None fields on write.
   */
  implicit val format: Format[EditionOwner] = Json.format[EditionOwner]
}
