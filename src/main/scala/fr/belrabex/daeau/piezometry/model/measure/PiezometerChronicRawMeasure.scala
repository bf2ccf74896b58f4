/*
 * Carries one raw or typed measure with its raw and current values, status fields, references and
 * audit columns. It reads the measure from a query row by column position and turns it into the
 * five cells of an export line. The export writes the date as text in the same pattern it passes
 * as the format hint, and writes the value through toString with a 0.00 number format.
 */
package fr.belrabex.daeau.piezometry.model.measure

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.export.ExportedData
import org.joda.time.DateTime

/**
 * A row of chroniques_brutes. value and NGF are the corrected ones when set, else the raw ones;
 * initialValue and initialNGF are the raw ones.
 */
case class PiezometerChronicRawMeasure(piezoId: Long, dataType: Int, date: DateTime, initialValue: Option[Double],
                                       initialNGF: Option[Double], cote: Option[Double], value: Option[Double],
                                       NGF: Option[Double], measureMode: Option[Int], status: Option[Int],
                                       qualification: Option[Int], nature: Option[Int], initialPoint: Option[Int],
                                       refAlti: Option[Double], landmark: Option[Double], validator: Option[Int],
                                       manager: Option[Int], producer: Option[Int], jobExecutionId: Option[Long],
                                       creationDate: Option[DateTime], updateDate: Option[DateTime],
                                       updateLogin: Option[String]) {

  /** One export row: code, name, date, value, type. */
  def toExportData(code: String, name: String, typeName: String): Seq[ExportedData] = Seq(
    ExportedData(Some(code)),
    ExportedData(Some(name)),
    ExportedData(Some(date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("datehour")),
    ExportedData(value.map(_.toString), Some("0.00"), Some("number")),
    ExportedData(Some(typeName))
  )
}

/**
 * Because the parser reads by index, the select list must keep exactly this column order; a column
 * added or moved there shifts every later field.
 */
object PiezometerChronicRawMeasure {
  // columns are read by position, in the order of AnormPiezometerMeasureDao.columns
  val parser: RowParser[PiezometerChronicRawMeasure] = {
    // Anorm positions start at 1. Positions 1 to 3 are the required id, data type and date; 4 and
    // 5 are the raw value and NGF; 6 is cote; 7 and 8 are the current value and NGF; 20 to 22 are
    // creation date, update date and update login.
    get[Long](1) ~
      get[Int](2) ~
      get[DateTime](3) ~
      get[Option[Double]](4) ~
      get[Option[Double]](5) ~
      get[Option[Double]](6) ~
      get[Option[Double]](7) ~
      get[Option[Double]](8) ~
      get[Option[Int]](9) ~
      get[Option[Int]](10) ~
      get[Option[Int]](11) ~
      get[Option[Int]](12) ~
      get[Option[Int]](13) ~
      get[Option[Double]](14) ~
      get[Option[Double]](15) ~
      get[Option[Int]](16) ~
      get[Option[Int]](17) ~
      get[Option[Int]](18) ~
      get[Option[Long]](19) ~
      get[Option[DateTime]](20) ~
      get[Option[DateTime]](21) ~
      get[Option[String]](22) map {
      // The pattern binds the 22 parsed values in position order, and the constructor takes them
      // in the same order. A change must touch the get list, this pattern and the case class
      // together.
      case piezoId ~ dataType ~ date ~ initialValue ~ initialNGF ~ cote ~ value ~ ngf ~ measureMode ~ status ~
        qualification ~ nature ~ initialPoint ~ refAlti ~ landmark ~ validator ~ manager ~ producer ~ jobExecutionId ~
        creationDate ~ updateDate ~ updateLogin =>
        PiezometerChronicRawMeasure(piezoId, dataType, date, initialValue, initialNGF, cote, value, ngf, measureMode,
          status, qualification, nature, initialPoint, refAlti, landmark, validator, manager, producer, jobExecutionId,
          creationDate, updateDate, updateLogin)
    }
  }
}
