/*
 * Holds one meter row of an OASIS export and turns it into a line of cells. The parser reads 11
 * columns by position, and toExportData gives 11 cells in the same order. getHeaders gives the 11
 * matching titles, so the three must stay aligned.
 */
package oasis.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.export.ExportedData
import oasis.util.OasisUtil

/**
 * A meter on a pump of a sampling point of a declaration, as OasisDao selects it (read by position).
 */
case class OasisCounter(surveyName: Option[String], year: Option[Int], codification: Option[String], idDeclaration: Long,
                        pointId: Option[String], pointName: Option[String], townCode: Option[String],
                        counterReference: Option[String], serialNumber: Option[String], counterType: Option[Long],
                        readingCoefficient: Option[Double]) {

  /**
   * The meter type goes through OasisUtil.getCoutingEquipmentType, which writes its code as text,
   * so Some(3) becomes "3". The reading coefficient is the only cell given a "0.00" pattern and
   * the "number" type.
   */
  def toExportData(): Seq[ExportedData] = Seq(
    ExportedData(surveyName),
    ExportedData(year.map(_.toString)),
    ExportedData(codification),
    ExportedData(Some(idDeclaration.toString)),
    ExportedData(pointId),
    ExportedData(pointName),
    ExportedData(townCode),
    ExportedData(counterReference),
    ExportedData(serialNumber),
    ExportedData(OasisUtil.getCoutingEquipmentType(counterType)),
    ExportedData(readingCoefficient.map(_.toString), Some("0.00"), Some("number"))
  )
}

object OasisCounter {
  def getHeaders: Seq[String] = Seq("Enquête", "Année", "ID_Usager", "ID_Déclaration", "ID_Point_Prélèvement",
    "Nom_Point_Prélèvement", "Code_INSEE_Commune", "ID_DC", "Numéro_Série_DC", "Type_DC", "Coefficient_Lecture_DC")

  /**
   * Indexes are 1-based and follow the select list of getDeclarationsCounters, where d.id is the
   * 4th column. It is the only column read without Option, so a NULL there fails the row.
   */
  val parser: RowParser[OasisCounter] = {
    get[Option[String]](1) ~
      get[Option[Int]](2) ~
      get[Option[String]](3) ~
      get[Long](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[Long]](10) ~
      get[Option[Double]](11) map {
      case surveyName ~ year ~ codification ~ idDeclaration ~ pointId ~ pointName ~ townCode ~ counterReference ~
        serialNumber ~ counterType ~ readingCoefficient =>
        OasisCounter(surveyName, year, codification, idDeclaration, pointId, pointName, townCode, counterReference,
          serialNumber, counterType, readingCoefficient)
    }
  }
}
