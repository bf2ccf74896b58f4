/*
 * Holds one pluviometer measure and reads it by column name from chroniques_pluvio rows.
 * toExportData turns it into five export cells. The date is written as text in the same pattern it
 * passes as its format, and the value goes through toString, staying None when the measure has
 * none.
 */
package fr.belrabex.daeau.pluviometry.model.chronic

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.export.ExportedData
import org.joda.time.DateTime

/** A measure of a pluviometer (chroniques_pluvio); dataType 1 rain, 3 ETP, 5 temperature. */
case class PluvioChronicMeasure(pluvioId: Long, dataType: Int, date: DateTime, value: Option[Double],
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

object PluvioChronicMeasure {
  val parser: RowParser[PluvioChronicMeasure] = {
    // Station id, type and date are required; value, initial point, status and qualification may
    // be NULL.
    get[Long]("codepluviometre") ~ get[Int]("typeid") ~ get[DateTime]("datemesure") ~ get[Option[Double]]("valeur") ~
      get[Option[Int]]("pointinitial") ~ get[Option[Int]]("statut") ~ get[Option[Int]]("qualification") map {
      case pluvioId ~ dataType ~ date ~ value ~ initialPoint ~ status ~ qualification =>
        PluvioChronicMeasure(pluvioId, dataType, date, value, initialPoint, status, qualification)
    }
  }
}
