/*
 * Reads one analysis with its conformity data from a query row and writes it as a JSON object. No
 * Reads is defined, so the class is only ever written.
 */
package fr.belrabex.daeau.quality.model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Json, OWrites}

/**
 * An analysis of a qualitometer as its conformity is checked: its result and limits, its qualification and status
 * and those of its operation, and the dates of its sample and of the analysis.
 */
case class AnalyseConformity(stationId: Double,
                             numSample: Double,
                             numAnalyse: Double,
                             parameter: Option[String],
                             result: Option[Double],
                             qualification: Option[String],
                             status: Option[String],
                             operationQualification: Option[Int],
                             operationStatus: Option[Int],
                             remark: Option[String],
                             lq: Option[Double],
                             ld: Option[Double],
                             sampleDate: Option[DateTime],
                             analyseDate: Option[DateTime],
                             unit: Option[String])

object AnalyseConformity {
  val parser: RowParser[AnalyseConformity] = {
    // Two pairs of columns look alike. codequalification and statutmesure are the analysis's own
    // text values, while qualification and statut are read as Int into operationQualification and
    // operationStatus. The query must return all four under these names. Only the first three
    // columns must be non null.
    get[Double]("codequalitometre") ~
      get[Double]("numprelevement") ~
      get[Double]("numanalyse") ~
      get[Option[String]]("codeparametre") ~
      get[Option[Double]]("resultat") ~
      get[Option[String]]("codequalification") ~
      get[Option[String]]("statutmesure") ~
      get[Option[Int]]("qualification") ~
      get[Option[Int]]("statut") ~
      get[Option[String]]("coderemarque") ~
      get[Option[Double]]("limitequantification") ~
      get[Option[Double]]("limitedetection") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("dateanalyse") ~
      get[Option[String]]("codeunite") map {
      // Values bind in chain order; keep the pattern and the constructor call in step with the
      // chain above.
      case stationId ~ numSample ~ numAnalyse ~ parameter ~ result ~ qualification ~ status ~ operationQualification ~
        operationStatus ~ remark ~ lq ~ ld ~ sampleDate ~ analyseDate ~ unit =>
        AnalyseConformity(stationId, numSample, numAnalyse, parameter, result, qualification, status,
          operationQualification, operationStatus, remark, lq, ld, sampleDate, analyseDate, unit)
    }
  }

  /**
   * JSON keys are the field names, dates use the Joda writes imported above, and None fields are
   * left out of the object.
   */
  implicit val writes: OWrites[AnalyseConformity] = Json.writes[AnalyseConformity]
}
