/*
 * Reads a sample row, which may have null columns from a left join, and turns it into one row of
 * exported cells. The parser takes all twelve columns as Option. toExportData emits twelve cells
 * in the order of the twelve column names of getHeaders, so each header lines up with its cell.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.utils.DateUtil
import org.joda.time.DateTime

/**
 * A sample (prelevements row) of a qualitometer. Every field is optional, since the samples are
 * also read through a left join from the operations, which gives null columns for an operation
 * without sample.
 */
case class SampleEdilabo(sampleNumber: Option[Double],
                         operationCode: Option[Double],
                         date: Option[DateTime],
                         hour: Option[DateTime],
                         producerReference: Option[String],
                         producerCode: Option[Double],
                         laboratoryCode: Option[Double],
                         supportCode: Option[String],
                         fractionCode: Option[String],
                         fractionMethodCode: Option[String],
                         placeCode: Option[String],
                         operationNumber: Option[String]) {

  /**
   * Numeric codes are printed as whole numbers: a sampleNumber of 12.0 gives "12", not "12.0", and
   * toInt truncates, so 12.7 also gives "12". The hour is printed as HH:mm:ss and the date through
   * DateUtil.getDate. A None field is passed on to ExportedData as None.
   */
  def toExportData(): Seq[ExportedData] = Seq(
    ExportedData(sampleNumber.map(_.toInt.toString)),
    ExportedData(operationCode.map(_.toInt.toString)),
    ExportedData(date.map(DateUtil.getDate)),
    ExportedData(hour.map(_.toString("HH:mm:ss"))),
    ExportedData(producerReference),
    ExportedData(producerCode.map(_.toInt.toString)),
    ExportedData(laboratoryCode.map(_.toInt.toString)),
    ExportedData(supportCode),
    ExportedData(fractionCode),
    ExportedData(fractionMethodCode),
    ExportedData(placeCode),
    ExportedData(operationNumber)
  )
}

object SampleEdilabo {

  val parser: RowParser[SampleEdilabo] = {
    // A null in any column becomes None instead of failing the row, which the left join needs.
    // Each named column must still exist in the result set.
    get[Option[Double]]("numprelevement") ~
      get[Option[Double]]("codeoperation") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("heuredebut") ~
      get[Option[String]]("referenceproducteurprincipal") ~
      get[Option[Double]]("codeproducteurprincipal") ~
      get[Option[Double]]("codelaboprincipal") ~
      get[Option[String]]("codesupportprincipal") ~
      get[Option[String]]("codefractionprincipal") ~
      get[Option[String]]("codemethodefractionprincipal") ~
      get[Option[String]]("codelieuprincipal") ~
      get[Option[String]]("numoperation") map {
      // Values bind by position in the get order, so "codemethodefractionprincipal" lands in
      // fractionMethodCode and "codelieuprincipal" in placeCode.
      case sampleNumber ~ operationCode ~ date ~ hour ~ producerReference ~ producerCode ~
        laboratoryCode ~ supportCode ~ fractionCode ~ fractionMethodCode ~ placeCode ~ operationNumber =>
        SampleEdilabo(sampleNumber, operationCode, date, hour, producerReference, producerCode,
          laboratoryCode, supportCode, fractionCode, fractionMethodCode, placeCode, operationNumber)
    }
  }

  /**
   * The headers are the database column names in the order of toExportData's cells. Adding a field
   * means adding a header and a cell at the same place in both lists.
   */
  def getHeaders(): Seq[String] = Seq("numprelevement", "codeoperation", "datedebut", "heuredebut",
    "referenceproducteurprincipal", "codeproducteurprincipal", "codelaboprincipal", "codesupportprincipal",
    "codefractionprincipal", "codemethodefractionprincipal", "codelieuprincipal", "numoperation")
}
