/*
 * Defines one 26-column export record for a declaration, an Anorm parser that builds it from a SQL
 * result row, and a JSON writer for it. Any query fed to the parser must select the columns in the
 * field order. Only the first column must be non-null; a NULL in any other column becomes None.
 * The writer turns the same record into JSON using the Joda date formats imported here.
 */
package domain

import org.joda.time.DateTime
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import play.api.libs.json.Writes
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * Every field except idDeclaration defaults to None, so a record can be built from the id alone.
 * The field names, including the spelling of additionnalAddress, are used as the JSON keys.
 */
case class DeclarationExportFull(
  idDeclaration: Long,
  updateDate: Option[DateTime] = None,
  activityEndDate: Option[DateTime] = None,
  codification: Option[String] = None,
  structureType: Option[String] = None,
  civility: Option[String] = None,
  operatorCode: Option[Long] = None,
  name: Option[String] = None,
  birthdate: Option[DateTime] = None,
  address: Option[String] = None,
  additionnalAddress: Option[String] = None,
  inseeCode: Option[String] = None,
  postalCode: Option[String] = None,
  city: Option[String] = None,
  phoneTel: Option[String] = None,
  mobile: Option[String] = None,
  fax: Option[String] = None,
  email: Option[String] = None,
  comments: Option[String] = None,
  siret: Option[String] = None,
  pacage: Option[String] = None,
  octagri_aura: Option[String] = None,
  octagri_local: Option[String] = None,
  muse: Option[String] = None,
  agence: Option[String] = None,
  advancement: Option[String] = None)

object DeclarationExportFull {
  // Columns are read by position, in the order of the case class fields
  implicit val parser: RowParser[DeclarationExportFull] = {
    // Anorm column positions start at 1, so position 1 is the first selected column. Column 1 is
    // read as a plain Long, so a NULL there makes the row fail to parse instead of giving None.
    get[Long](1) ~
      get[Option[DateTime]](2) ~
      get[Option[DateTime]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[Long]](7) ~
      get[Option[String]](8) ~
      get[Option[DateTime]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[String]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) map {
        // The ~ pattern unpacks the chained parsers in the order of the get calls. If two
        // Option[String] names were swapped here, the code would still compile but would put
        // values in the wrong fields.
        case idDeclaration ~ updateDate ~ activityEndDate ~ codification ~ structureType ~ civility ~ operatorCode ~ name ~
          birthdate ~ address ~ additionnalAddress ~ inseeCode ~ postalCode ~ city ~ phoneTel ~ mobile ~ fax ~ email ~ comments ~
          siret ~ pacage ~ octagri_aura ~ octagri_local ~ muse ~ agence ~ advancement =>
          DeclarationExportFull(
            idDeclaration,
            updateDate,
            activityEndDate,
            codification,
            structureType,
            civility,
            operatorCode,
            name,
            birthdate,
            address,
            additionnalAddress,
            inseeCode,
            postalCode,
            city,
            phoneTel,
            mobile,
            fax,
            email,
            comments,
            siret,
            pacage,
            octagri_aura,
            octagri_local,
            muse,
            agence,
            advancement)
      }
  }
  // More than 22 fields, so the format comes from play-json-extensions
  implicit val write: Writes[DeclarationExportFull] = Jsonx.formatCaseClass[DeclarationExportFull]
}
