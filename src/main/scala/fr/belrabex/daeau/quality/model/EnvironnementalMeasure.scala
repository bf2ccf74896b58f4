/*
 * Reads an environmental measure from a row, using the column names
 * AnormQualitometerPointOperationsEnvDao writes. codequalitometre, codeoperation and codeparametre
 * must be non null or the row fails, and every other null column reads as None.
 */
package fr.belrabex.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** An environmental measure taken during an operation at a qualitometer point (air temperature, weather...). */
case class EnvironnementalMeasure(qualitometer: Int, operation: Int, parameter: String, measureDate: Option[DateTime],
                                  value: Option[Double], unit: Option[String], remark: Option[String],
                                  comment: Option[String])

object EnvironnementalMeasure {
  val parser: RowParser[EnvironnementalMeasure] = {
    get[Int]("codequalitometre") ~
      get[Int]("codeoperation") ~
      get[String]("codeparametre") ~
      get[Option[DateTime]]("datemesure") ~
      get[Option[Double]]("resultat") ~
      get[Option[String]]("codeunite") ~
      get[Option[String]]("coderemarque") ~
      get[Option[String]]("commentaire") map {
      case qualitometer ~ operation ~ parameter ~ measureDate ~ value ~ unit ~ remark ~ comment =>
        EnvironnementalMeasure(qualitometer, operation, parameter, measureDate, value, unit, remark, comment)
    }
  }
}
