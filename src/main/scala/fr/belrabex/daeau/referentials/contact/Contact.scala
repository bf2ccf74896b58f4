/*
 * Maps a contacts row to a Contact whose optional fields default to None, so Contact(id) on its
 * own builds a valid value.
 */
package fr.belrabex.daeau.referentials.contact

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A contact (contacts): a person, with its address and phones. */
case class Contact(id: Int, name: Option[String] = None, address: Option[String] = None,
                   additionalAddress: Option[String] = None, postalCode: Option[String] = None,
                   cityCode: Option[String] = None, email: Option[String] = None, phone: Option[String] = None,
                   mobile: Option[String] = None, fax: Option[String] = None, birthdate: Option[DateTime] = None)

object Contact {
  val parser: RowParser[Contact] = {
    // codecontact must be non-NULL or the row fails. datenaissance is read as a Joda DateTime, and
    // every other NULL becomes None.
    get[Int]("codecontact") ~ get[Option[String]]("nom") ~ get[Option[String]]("adresse") ~
      get[Option[String]]("complementadresse") ~ get[Option[String]]("codepostal") ~ get[Option[String]]("codecommune") ~
      get[Option[String]]("email") ~ get[Option[String]]("telephone") ~ get[Option[String]]("telportable") ~
      get[Option[String]]("fax") ~ get[Option[DateTime]]("datenaissance") map {
      case id ~ name ~ address ~ additionalAddress ~ postalCode ~ cityCode ~ email ~ phone ~ mobile ~ fax ~ birthdate =>
        Contact(id, name, address, additionalAddress, postalCode, cityCode, email, phone, mobile, fax, birthdate)
    }
  }
}
