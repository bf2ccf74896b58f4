/*
 * Maps one row of a consumption-survey query into a typed record and then into a row of
 * spreadsheet cells. The parser reads 31 result-set columns strictly by position, and the case
 * class `toExportData` turns the record into 31 `ExportedData` cells in the order of `getHeaders`.
 * The order in which columns are read and the order in which cells are written differ. Any new
 * column must be added to the header list, the parser, the constructor and the cell list together.
 */
package domain

import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.~
import fr.belrabex.daeau.export.ExportedData
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import _root_.util.StringUtil.getBooleanYN

/**
  * Export of consumption surveys
  */
object ExportConsumptionSurvey {
  /**
   * Gives 31 column titles, the same count as the cells in `toExportData`, so header i labels cell
   * i.
   */
  def getHeaders(): Seq[String] = {
    Seq(
      "Enquête", "Année_Réel", "Type_Usager",	"Nom_Usager",	"SIRET",	"ID_Usager", "ID_Point_Prélèvement",
      "PAM", "Prescriptions Particulières",
      "Type_Prélèvement",	"Nature_Prélèvement",	"Code_INSEE_Commune",	"NOM_Commune",	"Code_Parcelle",
      "Section", "Parcelle", "BV", "ID_UG",	"Libellé_UG",	"ID_SUG",	"Libellé_SUG",	"ID_EP",	"%_Affectation_EP",
      "ID_DC",	"%_Affectation_DC",	"Index_ou_Volume_Estimé", "Date_Début",	"Date_Fin",	"Volume",
      "Coefficient_Lecture_DC", "Profondeur_Ouvrage"
    )
  }

  // Columns are read by position in the result set
  val parser = {
    // Column indices start at 1. Only column 1 is read as a plain String, so a null there fails
    // the row, while every other column may be null and becomes None. The query must select its
    // columns in exactly this order, because a shifted column would either fail the type read or
    // fill the wrong field.
    get[String](1) ~
      get[Option[Int]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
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
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[String]](21) ~
      get[Option[String]](22) ~
      get[Option[DateTime]](23) ~
      get[Option[DateTime]](24) ~
      get[Option[Double]](25) ~
      get[Option[Double]](26) ~
      get[Option[String]](27) ~
      get[Option[String]](28) ~
      get[Option[Double]](29) ~
      get[Option[Boolean]](30) ~
      get[Option[Boolean]](31) map {
      // The bindings follow the result-set order, in which `pam` and `specificPrescriptions` come
      // last at columns 30 and 31.
      case surveyName ~ year ~ userType ~ username ~ siret ~ codification ~ point ~ sampleType ~ sampleNature ~
        municipalityCode ~ municipalityName ~ cadastralParcel ~ parcel ~ section ~ watershed ~ idUge ~ nameUge ~
        idUnderUge ~ nameUnderUge ~ pump ~ counter ~ measureType ~ measureDate ~ measureDateEnd ~ measure ~
        readingCoefficient ~ repPump ~ repCounter ~ workDepth ~ pam ~ specificPrescriptions =>
        // Arguments are passed positionally, so this order must match the constructor's field
        // order, not the export order.
        ExportConsumptionSurvey(surveyName, year, userType, username, siret, codification, point, sampleType,
          sampleNature, municipalityCode, municipalityName, cadastralParcel, parcel, section, watershed, idUge,
          nameUge, idUnderUge, nameUnderUge, pump, counter, measureType, measureDate, measureDateEnd, measure,
          readingCoefficient, repPump, repCounter, workDepth, pam, specificPrescriptions)
    }
  }

  /**
   * Jsonx is used because the case class has 31 fields, beyond the 22-field limit of Play's own
   * JSON macros. The Joda Reads and Writes imports supply the format for the DateTime fields.
   */
  implicit val format = Jsonx.formatCaseClass[ExportConsumptionSurvey]
}

case class ExportConsumptionSurvey (
    surveyName : String,
    year : Option[Int],
    userType : Option[String],
    username : Option[String],
    siret : Option[String],
    codification : Option[String],
    point : Option[String],
    sampleType : Option[String],
    sampleNature : Option[String],
    municipalityCode : Option[String],
    municipalityName : Option[String],
    cadastralParcel : Option[String],
    parcel : Option[String],
    section : Option[String],
    watershed : Option[String],
    idUge : Option[String],
    nameUge : Option[String],
    idUnderUge : Option[String],
    nameUnderUge : Option[String],
    pump : Option[String],
    counter : Option[String],
    measureType : Option[String],
    measureDate : Option[DateTime],
    measureDateEnd : Option[DateTime],
    measure : Option[Double],
    readingCoefficient : Option[Double],
    repPump : Option[String],
    repCounter : Option[String],
    workDepth : Option[Double],
    PAM : Option[Boolean],
    specificPrescriptions : Option[Boolean]) {
  /**
   * Reorders the fields into header order. For example, `PAM` moves up to the 8th cell, and
   * `repPump` and `repCounter` each follow their `pump` and `counter` cell. A None stays a None
   * cell, and year Some(2020) becomes "2020".
   */
  def toExportData() : Seq[ExportedData] =
    // Dates are written as day/month/year, so 5 March 2021 becomes "05/03/2021". Volume and
    // reading coefficient also carry the "#,##0" pattern and the "number" type, but depth is
    // passed as a plain string.
    Seq(
      ExportedData(Some(surveyName)),
      ExportedData(year.map(_.toString)),
      ExportedData(userType),
      ExportedData(username),
      ExportedData(siret),
      ExportedData(codification),
      ExportedData(point),
      ExportedData(getBooleanYN(PAM)),
      ExportedData(getBooleanYN(specificPrescriptions)),
      ExportedData(sampleType),
      ExportedData(sampleNature),
      ExportedData(municipalityCode),
      ExportedData(municipalityName),
      ExportedData(cadastralParcel),
      ExportedData(parcel),
      ExportedData(section),
      ExportedData(watershed),
      ExportedData(idUge),
      ExportedData(nameUge),
      ExportedData(idUnderUge),
      ExportedData(nameUnderUge),
      ExportedData(pump),
      ExportedData(repPump),
      ExportedData(counter),
      ExportedData(repCounter),
      ExportedData(measureType),
      ExportedData(measureDate.map(_.toString("dd/MM/yyyy"))),
      ExportedData(measureDateEnd.map(_.toString("dd/MM/yyyy"))),
      ExportedData(measure.map(_.toString), Some("#,##0"), Some("number")),
      ExportedData(readingCoefficient.map(_.toString), Some("#,##0"), Some("number")),
      ExportedData(workDepth.map(_.toString))
    )
}
