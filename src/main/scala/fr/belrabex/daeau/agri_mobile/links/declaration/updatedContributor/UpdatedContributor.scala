/*
 * Models a contributor as a survey declaration rewrites it, with an Anorm row parser and a JSON
 * format. The parser reads 24 columns by name into the 24 constructor fields in the same order.
 * The format handles both reading and writing through play-json-extensions, and the Joda imports
 * give it the DateTime conversions for the two activity dates.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.updatedContributor

import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * A contributor as a declaration of a survey rewrites it (agri_declarations_intervenants_maj). A
 * contributor created in the declaration has no idContributor but a temporary code.
 */
case class UpdatedContributor(surveyId: Long, idExploitation: Option[Long] = None, idContributor: Option[Long] = None,
                              contributorType: Option[Int] = None, name: Option[String] = None,
                              postalBox: Option[String] = None, addressComplement: Option[String] = None,
                              road: Option[String] = None, statePlace: Option[String] = None,
                              email: Option[String] = None, phoneTel: Option[String] = None,
                              phoneTelSecond: Option[String] = None, fax: Option[String] = None,
                              mobile: Option[String] = None, cityCode: Option[String] = None,
                              activityStartDate: Option[DateTime] = None, activityEndDate: Option[DateTime] = None,
                              postalCode: Option[String] = None, mode: Option[String] = None,
                              siret: Option[String] = None, pacage: Option[String] = None,
                              idContributorTemp: Option[Long] = None, contactType: Option[Int] = None,
                              idInstallation: Option[Long] = None)

object UpdatedContributor {
  /**
   * Anorm's ~ is a nested pair, not a tuple, so this chain of 24 columns has no arity limit.
   */
  val parser: RowParser[UpdatedContributor] = {
    // enqueteid is the only required column: a null there fails the row, while a null in any other
    // column gives None.
    get[Long]("enqueteid") ~
      get[Option[Long]]("codeexploitation") ~
      get[Option[Long]]("codeintervenant") ~
      get[Option[Int]]("typeintervenant") ~
      get[Option[String]]("nom") ~
      get[Option[String]]("boitelettre") ~
      get[Option[String]]("complementadresse") ~
      get[Option[String]]("rue") ~
      get[Option[String]]("lieudit") ~
      get[Option[String]]("email") ~
      get[Option[String]]("telephone") ~
      get[Option[String]]("telephone2") ~
      get[Option[String]]("fax") ~
      get[Option[String]]("portable") ~
      get[Option[String]]("codecommune") ~
      get[Option[DateTime]]("datedebutactivite") ~
      get[Option[DateTime]]("datefinactivite") ~
      get[Option[String]]("codepostal") ~
      get[Option[String]]("mode") ~
      get[Option[String]]("siret") ~
      get[Option[String]]("pacage") ~
      get[Option[Long]]("codetemp") ~
      get[Option[Int]]("typecontact") ~
      get[Option[Long]]("codeinstallation") map {
      // Names bind by position in the chain. codetemp lands in idContributorTemp and
      // codeinstallation in idInstallation, so reordering either list silently swaps values that
      // share a type.
      case surveyId ~ idExploitation ~ idContributor ~ contributorType ~ name ~ postalBox ~ addressComplement ~ road ~
        statePlace ~ email ~ phoneTel ~ phoneTelSecond ~ fax ~ mobile ~ cityCode ~ activityStartDate ~ activityEndDate ~
        postalCode ~ mode ~ siret ~ pacage ~ idContributorTemp ~ contactType ~ idInstallation =>
        // Every field is passed explicitly, so the constructor defaults play no part in reading
        // rows.
        UpdatedContributor(surveyId, idExploitation, idContributor, contributorType, name, postalBox, addressComplement,
          road, statePlace, email, phoneTel, phoneTelSecond, fax, mobile, cityCode, activityStartDate, activityEndDate,
          postalCode, mode, siret, pacage, idContributorTemp, contactType, idInstallation)
    }
  }

  // More than 22 fields, so the format comes from play-json-extensions
  implicit val writer: Format[UpdatedContributor] = Jsonx.formatCaseClass[UpdatedContributor]
}
