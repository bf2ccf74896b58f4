/*
 * Reads one row of an index query into a QualityIndex: the station's numeric id and code, the
 * operation id, and an optional parameter, result, unit, start date, status and qualification.
 */
package fr.belrabex.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** An index (an indicator parameter) computed for an operation of a qualitometer. */
case class QualityIndex(stationId: Double, stationCode: String, stationName: Option[String], operationId: Double,
                        parameter: Option[String], result: Option[Double], unit: Option[String],
                        startDate: Option[DateTime], status: Option[String], qualification: Option[String])

object QualityIndex {
  val parser: RowParser[QualityIndex] = {
    // codequalitometre, codebss and codeoperation are read as non-Option types, so a row with NULL
    // in any of them fails to parse. Every other column turns NULL into None.
    get[Double]("codequalitometre") ~ get[String]("codebss") ~ get[Option[String]]("nom") ~ get[Double]("codeoperation") ~
      get[Option[String]]("codeparametre") ~ get[Option[Double]]("resultat") ~ get[Option[String]]("codeunite") ~
      get[Option[DateTime]]("datedebut") ~ get[Option[String]]("statut") ~ get[Option[String]]("qualification") map {
      case stationId ~ stationCode ~ stationName ~ operationId ~ parameter ~ result ~ unit ~ startDate ~ status ~ qualification =>
        QualityIndex(stationId, stationCode, stationName, operationId, parameter, result, unit, startDate, status, qualification)
    }
  }
}
