/*
 * Turns rows of a per-survey contacts query into spreadsheet export rows. The implicit Anorm
 * parser reads 18 positional columns into the case class, and toExportData then emits 16 cells in
 * the order that getHeaders labels them, cleaning the phone fields and advancement along the way.
 * A JSON Format for the same class is also provided.
 */
package domain.output

import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.daeau.utile.anorm.AnormExtension._
import play.api.libs.json._
import fr.belrabex.utils.StringUtil.formatPhoneNumber

/**
 * Every field is an Option because the parser reads each column as nullable, so a SQL NULL becomes
 * None instead of failing the row.
 */
case class ExportContactsSurveyData(
                           surveyName: Option[String],
                           surveyYear: Option[Int],
                           idExploitation: Option[Int],
                           codification: Option[String],
                           idContact: Option[Int],
                           typeContact: Option[String],
                           nameContact: Option[String],
                           codeInsee: Option[String],
                           codePostal: Option[String],
                           nameCity: Option[String],
                           address: Option[String],
                           complAddress: Option[String],
                           email: Option[String],
                           phone: Option[String],
                           phone2: Option[String],
                           portable: Option[String],
                           fax: Option[String],
                           advancement: Option[String]
                           ) {

  /**
   * Returns 16 cells in the same order as getHeaders; idExploitation and idContact are not
   * exported. Adding or moving a cell needs the matching header change, or the columns shift.
   */
  def toExportData(): Seq[ExportedData] = {
    // Phone, phone2, portable and fax fall back to "" before formatPhoneNumber and are always
    // wrapped in Some, so those cells are never None. Advancement has every "125" replaced by
    // "100": "125" becomes "100", and None becomes Some("").
    Seq(
      ExportedData(surveyName),
      ExportedData(surveyYear.map(_.toString)),
      ExportedData(codification),
      ExportedData(typeContact),
      ExportedData(nameContact),
      ExportedData(codeInsee),
      ExportedData(codePostal),
      ExportedData(nameCity),
      ExportedData(address),
      ExportedData(complAddress),
      ExportedData(email),
      ExportedData(Some(formatPhoneNumber(phone.getOrElse("")))),
      ExportedData(Some(formatPhoneNumber(phone2.getOrElse("")))),
      ExportedData(Some(formatPhoneNumber(portable.getOrElse("")))),
      ExportedData(Some(formatPhoneNumber(fax.getOrElse("")))),
      ExportedData(Some(advancement.getOrElse("").replace("125", "100")))
    )
  }

}

/**
 * The companion holds the column titles, the row parser and the JSON format.
 */
object ExportContactsSurveyData {

  /**
   * These must stay aligned one-to-one with toExportData.
   */
  def getHeaders(): Seq[String] = {
    Seq(
      "Enquête",
      "Année",
      "Codification",
      "Type contact",
      "Nom",
      "Code Insee",
      "Code Postal",
      "Commune",
      "Adresse",
      "Complément adresse",
      "Email",
      "Téléphone",
      "Second Téléphone",
      "Portable",
      "Fax",
      "Avancement"
    )
  }

  // Columns are read by position in the result set
  implicit val parser: RowParser[ExportContactsSurveyData] = {
      // Anorm column indices start at 1. Columns 2, 3 and 5 must be integer-compatible. The 18
      // columns must follow the case-class field order, because the match below binds them
      // positionally.
      get[Option[String]](1) ~
      get[Option[Int]](2) ~
      get[Option[Int]](3) ~
      get[Option[String]](4) ~
      get[Option[Int]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) map {
      // The ~ pattern binds values by position, not by name, so swapping two names of the same
      // type here would silently swap those values in the built object.
      case surveyName ~ surveyYear ~ idExploitation ~ codification ~ idContact ~ typeContact ~ nameContact ~ codeInsee
        ~ codePostal ~ nameCity ~ address ~ complAddress ~ email ~ phone ~ phone2 ~ portable ~ fax ~ advancement =>
        ExportContactsSurveyData(surveyName, surveyYear, idExploitation, codification, idContact, typeContact, nameContact,
          codeInsee, codePostal, nameCity, address, complAddress, email, phone, phone2, portable, fax, advancement)
    }
  }

  /**
   * Despite the name, this is a full Format, so it both reads and writes all 18 fields, including
   * the two ids that the spreadsheet export leaves out.
   */
  implicit val writer: Format[ExportContactsSurveyData] = Jsonx.formatCaseClassUseDefaults[ExportContactsSurveyData]
}
