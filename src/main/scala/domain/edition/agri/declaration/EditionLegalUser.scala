/*
 * Flattens a referential contact into the display strings of the legal representative block. It
 * resolves the city code to a city name through CityDao and formats the birth date and phone
 * numbers for print.
 */
package domain.edition.agri.declaration

import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.referentials.contact.Contact
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.belrabex.utils.StringUtil
import play.api.libs.json.{Format, Json}

/**
 * The legal representative of the operator, a contact flattened into display strings.
 */
case class EditionLegalUser(idLegalUser: Option[Int],
                            nameLegalUser: Option[String],
                            birthDateLegalUser: Option[String],
                            addressLegalUser: Option[String],
                            additionalAddressLegalUser: Option[String],
                            cityLegalUser: Option[String],
                            postalCodeLegalUser: Option[String],
                            phoneLegalUser: Option[String],
                            mobilePhoneLegalUser: Option[String],
                            faxLegalUser: Option[String],
                            emailLegalUser: Option[String]) {

  /**
   * The birth date is printed with the pattern dd/MM/YYYY. A contact with no city code makes
   * CityDao.get receive an empty string, and the city name is the name of whatever that lookup
   * returns. Phone, mobile and fax are always Some, because a missing number is formatted from an
   * empty string.
   */
  def this(contact: Contact, cityDao: CityDao, sandreCodeDao: SandreCodeDao) =
    this(
      Some(contact.id),
      contact.name,
      contact.birthdate.map(_.toString("dd/MM/YYYY")),
      contact.address,
      contact.additionalAddress,
      cityDao.get(contact.cityCode.getOrElse("")).flatMap(_.name),
      contact.postalCode,
      Some(StringUtil.formatPhoneNumber(contact.phone.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contact.mobile.getOrElse(""))),
      Some(StringUtil.formatPhoneNumber(contact.fax.getOrElse(""))),
      contact.email)
}

object EditionLegalUser {
  /**
   * The macro-derived Format uses field names as JSON keys and omits None fields on write.
   */
  implicit val format: Format[EditionLegalUser] = Json.format[EditionLegalUser]
}
