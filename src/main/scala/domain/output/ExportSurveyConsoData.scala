/*
 * Holds one row of a survey consumption export and turns it into spreadsheet-style cells. The
 * companion parser builds a row from a SQL result by reading columns 1 to 34 in the case class
 * field order. toExportData then emits one ExportedData per field in a different, display order,
 * and getHeaders gives the titles for that display order. Both sequences hold 34 entries, and
 * header i labels cell i, so any column added, removed or moved must be changed in both lists
 * together.
 */
package domain.output

import anorm.SqlParser._
import anorm._
import fr.belrabex.daeau.export.ExportedData
import util.StringUtil._

/**
 * Every field except surveyName is optional, so a missing database value becomes None rather than
 * failing the row; surveyName alone must be present.
 */
case class ExportSurveyConsoData(surveyName: String, codification: Option[String], point: Option[String], occurencePoint: Option[Int], pump: Option[String], occurencePump: Option[Int], repPump: Option[String], counter: Option[String], occurenceCounter: Option[Int], repCounter: Option[String], estimateOrCount: Option[String], year: Option[Int], volume: Option[Double], readingCoefficient: Option[Double], username: Option[String], siret: Option[String], userType: Option[String], municipalityCode: Option[String], municipalityName: Option[String], cadastralParcel: Option[String], parcel: Option[String], section: Option[String], watershed: Option[String], idUge: Option[String], nameUge: Option[String], idUnderUge: Option[String], nameUnderUge: Option[String], sampleType: Option[String], sampleNature: Option[String], present: Option[String], advancement: Option[Int], workDepth: Option[Double], PAM: Option[Boolean], specificPrescriptions: Option[Boolean]) {

  /**
   * Emits cells in display order, not field order. Numeric fields are turned into strings and
   * passed with a pattern and a "number" tag, while the two booleans go through getBooleanYN.
   * Fields left as None are passed through as None.
   */
  def toExportData(): Seq[ExportedData] = Seq(
    ExportedData(Some(surveyName)),
    ExportedData(userType),
    ExportedData(username),
    ExportedData(siret),
    ExportedData(codification),
    ExportedData(point),
    ExportedData(getBooleanYN(PAM)),
    ExportedData(getBooleanYN(specificPrescriptions)),
    ExportedData(occurencePoint.map(_.toString), Some("0"), Some("number")),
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
    ExportedData(occurencePump.map(_.toString), Some("0"), Some("number")),
    ExportedData(repPump),
    ExportedData(counter),
    ExportedData(occurenceCounter.map(_.toString), Some("0"), Some("number")),
    ExportedData(repCounter),
    ExportedData(readingCoefficient.map(_.toString), Some("0.0"), Some("number")),
    ExportedData(estimateOrCount),
    ExportedData(year.map(_.toString), Some("0"), Some("number")),
    ExportedData(volume.map(_.toString), Some("#,##0"), Some("number")),
    ExportedData(present),
    ExportedData(
      if(advancement.isDefined) Some(s"""${advancement.get.toString.replace("125", "100")} %""")
      else None
    ),
    ExportedData(workDepth.map(_.toString))
  )
}

/**
 * Supplies the header row and the SQL row parser used to build instances.
 */
object ExportSurveyConsoData {

  /**
   * Position matters: each title sits at the same index as the cell it labels in toExportData, so
   * reordering one list without the other misaligns the export.
   */
  def getHeaders(): Seq[String] = Seq(
    "Enquête",
    "Type_Usager",
    "Nom_Usager",
    "SIRET",
    "ID_Usager",
    "ID_Point_Prélèvement",
    "PAM",
    "Prescriptions Particulières",
    "Occurrence_Nombre_Usagers_Point",
    "Type_Prélèvement",
    "Nature_Prélèvement",
    "Code_INSEE_Commune",
    "NOM_Commune",
    "Code_Parcelle",
    "Section",
    "Parcelle",
    "BV",
    "ID_UG",
    "Libellé_UG",
    "ID_SUG",
    "Libellé_SUG",
    "ID_EP",
    "Occurrence_EP",
    "%_Affectation_EP",
    "ID_DC",
    "Occurrence_DC",
    "%_Affectation_DC",
    "Coefficient_Lecture_DC",
    "Type_Volume",
    "Année_Réel",
    "Volume_Consommé",
    "Usager_Présent_Enquête",
    "Avancement_Enquête",
    "Profondeur_Ouvrage"
  )
  
  // Columns are read by position, in the order of the case class fields
  val parser: RowParser[ExportSurveyConsoData] = {
    // Columns are read by 1-based position, so the query's select list must match this order
    // exactly. Column 1 is read as a plain String, so a null there makes the row fail to parse.
    get[String](1) ~
    get[Option[String]](2) ~
    get[Option[String]](3) ~
    get[Option[Int]](4) ~
    get[Option[String]](5) ~
    get[Option[Int]](6) ~
    get[Option[String]](7) ~
    get[Option[String]](8) ~
    get[Option[Int]](9) ~
    get[Option[String]](10) ~
    get[Option[String]](11) ~
    get[Option[Int]](12) ~
    get[Option[Double]](13) ~
    get[Option[Double]](14) ~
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
    get[Option[String]](26) ~
    get[Option[String]](27) ~
    get[Option[String]](28) ~
    get[Option[String]](29) ~
    get[Option[String]](30) ~
    get[Option[Int]](31) ~
    get[Option[Double]](32) ~
    get[Option[Boolean]](33) ~
    get[Option[Boolean]](34) map {
      // Anorm chains the 34 results with ~, and this pattern unpacks them left to right in the
      // same order as the get calls above.
      case surveyName ~ codification ~ point ~ occurencePoint ~ pump ~ occurencePump ~ repPump ~
        counter ~ occurenceCounter ~ repCounter ~ estimateOrCount ~ year ~ volume ~ readingCoefficient ~
        username ~ siret ~ userType ~ municipalityCode ~ municipalityName ~ cadastralParcel ~ parcel ~
        section ~ watershed ~ idUge ~ nameUge ~ idUnderUge ~ nameUnderUge ~ sampleType ~ sampleNature ~
        present ~ advancement ~ workDepth ~ pam ~ specificPrescriptions =>
        // Arguments are positional, so this list must keep the case class declaration order.
        ExportSurveyConsoData(
          surveyName, codification, point, occurencePoint, pump, occurencePump,
          repPump, counter, occurenceCounter, repCounter, estimateOrCount, year,
          volume, readingCoefficient, username, siret, userType, municipalityCode,
          municipalityName, cadastralParcel, parcel, section, watershed, idUge,
          nameUge, idUnderUge, nameUnderUge, sampleType, sampleNature, present,
          advancement, workDepth, pam, specificPrescriptions
        )
    }
  }

}
