/*
 * Turns one row of an analysis research into a SearchAnalysisResult and converts it to and from
 * JSON. The Anorm parser reads 38 columns by name, one for each field. Jsonx builds the JSON
 * format, because play-json's own macros stop at 22 fields. Dates are read and written with the
 * Joda Reads and Writes imported here.
 */
package fr.belrabex.daeau.quality.domain

import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/** An analysis found by a research, with its sample, operation and point. */
case class SearchAnalysisResult(id: Double, sample: Double, qualitometer: Double, analysisDate: Option[DateTime],
                                analysisHour: Option[DateTime], producer: Option[Double], labo: Option[Double],
                                accreditation: Option[String], result: Option[Double], parameter: Option[String],
                                unit: Option[String], remark: Option[String], localization: Option[String],
                                difficulty: Option[String], qualification: Option[String], method: Option[String],
                                fraction: Option[String], fractionMethod: Option[String], support: Option[String],
                                status: Option[String], analysisComment: Option[String], resultComment: Option[String],
                                numSample: Option[Int], analysisDoubt: Option[Double], solvent: Option[String],
                                resultRef: Option[Double], lq: Option[Double], ld: Option[Double],
                                saturationThreshold: Option[Double], filterVolume: Option[Double],
                                operationNumber: Option[Double], sampleDate: Option[DateTime],
                                mainProducer: Option[Int], sampler: Option[Double], operation: Option[Double],
                                mainSupport: Option[String], pointCode: Option[String], pointName: Option[String])

object SearchAnalysisResult {
  val parser: RowParser[SearchAnalysisResult] = {
    // Only numanalyse, numprelevement and codequalitometre must be non null; a null in any of them
    // fails the row, and the other 35 columns read as None. Some names do not match their field:
    // datedebut fills sampleDate, heureanalyse is read as a full DateTime into analysisHour,
    // numoperation fills operationNumber and codeoperation fills operation.
    get[Double]("numanalyse") ~ get[Double]("numprelevement") ~ get[Double]("codequalitometre") ~
      get[Option[DateTime]]("dateanalyse") ~ get[Option[DateTime]]("heureanalyse") ~ get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("codelabo") ~ get[Option[String]]("accreditation") ~ get[Option[Double]]("resultat") ~
      get[Option[String]]("codeparametre") ~ get[Option[String]]("codeunite") ~ get[Option[String]]("coderemarque") ~
      get[Option[String]]("codelieu") ~ get[Option[String]]("codedifficulte") ~ get[Option[String]]("codequalification") ~
      get[Option[String]]("codemethode") ~ get[Option[String]]("codefraction") ~ get[Option[String]]("codemethodefraction") ~
      get[Option[String]]("codesupport") ~ get[Option[String]]("statutmesure") ~ get[Option[String]]("commentaireanalyse") ~
      get[Option[String]]("commentaireresultat") ~ get[Option[Int]]("numechantillon") ~
      get[Option[Double]]("incertitudeanalytique") ~ get[Option[String]]("codesolvant") ~ get[Option[Double]]("resultatref") ~
      get[Option[Double]]("limitequantification") ~ get[Option[Double]]("limitedetection") ~
      get[Option[Double]]("seuilsaturation") ~ get[Option[Double]]("volumefiltre") ~ get[Option[Double]]("numoperation") ~
      get[Option[DateTime]]("datedebut") ~ get[Option[Int]]("codeproducteurprincipal") ~ get[Option[Double]]("codepreleveur") ~
      get[Option[Double]]("codeoperation") ~ get[Option[String]]("codesupportprincipal") ~ get[Option[String]]("codepoint") ~
      get[Option[String]]("nompoint") map {
      // The pattern binds values in the order they are chained above. A column moved or added in
      // the chain must move in the same way here and in the constructor call, or values land in
      // the wrong fields; when the types still match, no compiler error shows it.
      case id ~ sample ~ qualitometer ~ analysisDate ~ analysisHour ~ producer ~ labo ~ accreditation ~ result ~ parameter ~
        unit ~ remark ~ localization ~ difficulty ~ qualification ~ method ~ fraction ~ fractionMethod ~ support ~ status ~
        analysisComment ~ resultComment ~ numSample ~ analysisDoubt ~ solvent ~ resultRef ~ lq ~ ld ~ saturationThreshold ~
        filterVolume ~ operationNumber ~ sampleDate ~ mainProducer ~ sampler ~ operation ~ mainSupport ~ pointCode ~ pointName =>
        SearchAnalysisResult(id, sample, qualitometer, analysisDate, analysisHour, producer, labo, accreditation, result,
          parameter, unit, remark, localization, difficulty, qualification, method, fraction, fractionMethod, support,
          status, analysisComment, resultComment, numSample, analysisDoubt, solvent, resultRef, lq, ld,
          saturationThreshold, filterVolume, operationNumber, sampleDate, mainProducer, sampler, operation, mainSupport,
          pointCode, pointName)
    }
  }

  /**
   * JSON keys are the field names (analysisDate, lq, pointName), not the column names, so a client
   * sees names that differ from the SQL ones.
   */
  implicit val format: Format[SearchAnalysisResult] = Jsonx.formatCaseClass[SearchAnalysisResult]
}
