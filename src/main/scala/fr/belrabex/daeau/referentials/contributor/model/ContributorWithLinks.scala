/*
 * Maps a full intervenants row of fifteen columns to a ContributorWithLinks.
 */
package fr.belrabex.daeau.referentials.contributor.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A contributor with its address, contacts and legal representative (a contact code). */
case class ContributorWithLinks(id: Long, name: Option[String], road: Option[String], addressComplement: Option[String],
                                postalCode: Option[String], cityCode: Option[String], phoneTel: Option[String],
                                mobile: Option[String], fax: Option[String], email: Option[String],
                                siret: Option[String], comments: Option[String], sandre: Option[String],
                                structureType: Option[Int], legalRepresentative: Option[Long])

object ContributorWithLinks {
  val parser: RowParser[ContributorWithLinks] = {
    // codeintervenant is the only mandatory column and is read as a Long, so a NULL key fails the
    // row, unlike in Contributor.parser. The other fourteen columns become None when NULL.
    get[Long]("codeintervenant") ~ get[Option[String]]("nom") ~ get[Option[String]]("rue") ~
      get[Option[String]]("complementadresse") ~ get[Option[String]]("codepostal") ~ get[Option[String]]("codecommune") ~
      get[Option[String]]("telephone") ~ get[Option[String]]("portable") ~ get[Option[String]]("fax") ~
      get[Option[String]]("email") ~ get[Option[String]]("siret") ~ get[Option[String]]("commentaires") ~
      get[Option[String]]("codesandre") ~ get[Option[Int]]("typestructure") ~ get[Option[Long]]("representantlegal") map {
      // The pattern binds the columns in order, so rue becomes road, portable becomes mobile, and
      // representantlegal becomes legalRepresentative, a contact code.
      case id ~ name ~ road ~ addressComplement ~ postalCode ~ cityCode ~ phoneTel ~ mobile ~ fax ~ email ~ siret ~
        comments ~ sandre ~ structureType ~ legalRepresentative =>
        ContributorWithLinks(id, name, road, addressComplement, postalCode, cityCode, phoneTel, mobile, fax, email, siret,
          comments, sandre, structureType, legalRepresentative)
    }
  }
}
