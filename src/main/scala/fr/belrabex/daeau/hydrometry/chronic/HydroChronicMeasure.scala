/*
 * Holds one hydrometric measure read from chroniques_hydro by column name and turns it into a
 * five-cell export row. In that row the date is printed and also tagged with the same dd/MM/yyyy
 * HH:mm:ss format and type datehour, and a missing value leaves the number cell empty with format
 * 0.00.
 */
package fr.belrabex.daeau.hydrometry.chronic

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.export.ExportedData
import org.joda.time.DateTime

/** A measure of a hydrometric station (chroniques_hydro); dataType -1 is the water height. */
case class HydroChronicMeasure(hydroId: Long, dataType: Int, date: DateTime, value: Option[Double],
                               initialPoint: Option[Int], status: Option[Int], qualification: Option[Int]) {

  /** One export row: code, name, date, value, type. */
  def toExportData(code: String, name: String, typeName: String): Seq[ExportedData] = Seq(
    ExportedData(Some(code)),
    ExportedData(Some(name)),
    ExportedData(Some(date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("datehour")),
    ExportedData(value.map(_.toString), Some("0.00"), Some("number")),
    ExportedData(Some(typeName))
  )
}

object HydroChronicMeasure {
  val parser: RowParser[HydroChronicMeasure] = {
    // datemesure and typeid are required, so a null in either fails the parse; value, initial
    // point, status and qualification stay None when null.
    get[Long]("codestation") ~ get[Int]("typeid") ~ get[DateTime]("datemesure") ~ get[Option[Double]]("valeur") ~
      get[Option[Int]]("pointinitial") ~ get[Option[Int]]("statut") ~ get[Option[Int]]("qualification") map {
      case hydroId ~ dataType ~ date ~ value ~ initialPoint ~ status ~ qualification =>
        HydroChronicMeasure(hydroId, dataType, date, value, initialPoint, status, qualification)
    }
  }
}
