/*
 * Models one analysis row and gives it two paths: an Anorm row parser that reads its 29 columns by
 * name, and a JSON format. The parser chain, the pattern and the constructor call list the fields
 * in the case class order, so a new column needs a get, a pattern name and an argument, each at
 * the same position.
 */
package model

import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * An analysis of a sample, a row of a station's table "analyses_<bss code>".
 */
case class Analysis(id: Double = 0,
                    prelevementId: Double,
                    qualitometerId: Double,
                    analysisDate: Option[DateTime] = None,
                    analysisHour: Option[DateTime] = None,
                    producer: Option[Double] = None,
                    labo: Option[Double] = None,
                    accreditation: Option[String] = None,
                    result: Option[Double] = None,
                    parameter: Option[String] = None,
                    unit: Option[String] = None,
                    remark: Option[String] = None,
                    location: Option[String] = None,
                    trouble: Option[String] = None,
                    qualification: Option[String] = None,
                    method: Option[String] = None,
                    fraction: Option[String] = None,
                    methodFraction: Option[String] = None,
                    support: Option[String] = None,
                    status: Option[String] = None,
                    analysisComment: Option[String] = None,
                    resultComment: Option[String] = None,
                    specimen: Option[Int] = None,
                    uncertainty: Option[Double] = None,
                    solvent: Option[String] = None,
                    refResult: Option[Double] = None,
                    quantitationLimit: Option[Double] = None,
                    detectionLimit: Option[Double] = None,
                    saturationThreshold: Option[Double] = None)

object Analysis {
  val parser: RowParser[Analysis] = {
    // Only numanalyse, numprelevement and codequalitometre are required, and a null in any of them
    // fails the row, while every other column maps null to None; the three ids are read as Double.
    get[Double]("numanalyse") ~
      get[Double]("numprelevement") ~
      get[Double]("codequalitometre") ~
      get[Option[DateTime]]("dateanalyse") ~
      get[Option[DateTime]]("heureanalyse") ~
      get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("codelabo") ~
      get[Option[String]]("accreditation") ~
      get[Option[Double]]("resultat") ~
      get[Option[String]]("codeparametre") ~
      get[Option[String]]("codeunite") ~
      get[Option[String]]("coderemarque") ~
      get[Option[String]]("codelieu") ~
      get[Option[String]]("codedifficulte") ~
      get[Option[String]]("codequalification") ~
      get[Option[String]]("codemethode") ~
      get[Option[String]]("codefraction") ~
      get[Option[String]]("codemethodefraction") ~
      get[Option[String]]("codesupport") ~
      get[Option[String]]("statutmesure") ~
      get[Option[String]]("commentaireanalyse") ~
      get[Option[String]]("commentaireresultat") ~
      get[Option[Int]]("numechantillon") ~
      get[Option[Double]]("incertitudeanalytique") ~
      get[Option[String]]("codesolvant") ~
      get[Option[Double]]("resultatref") ~
      get[Option[Double]]("limitequantification") ~
      get[Option[Double]]("limitedetection") ~
      get[Option[Double]]("seuilsaturation") map {
      // The pattern unwinds the ~ chain from the left and binds names by position, not by column
      // name, so swapping two gets of the same type, such as two Option[String], still compiles
      // but mixes up the fields.
      case id ~ prelevementId ~ qualitometerId ~ analysisDate ~ analysisHour ~ producer ~ labo ~ accreditation ~
        result ~ parameter ~ unit ~ remark ~ location ~ trouble ~ qualification ~ method ~ fraction ~ methodFraction ~
        support ~ status ~ analysisComment ~ resultComment ~ specimen ~ uncertainty ~ solvent ~ refResult ~
        quantitationLimit ~ detectionLimit ~ saturationThreshold =>
        // Every field is passed here, so the case class defaults, id 0 and None, matter only for
        // an Analysis built by hand.
        Analysis(id, prelevementId, qualitometerId, analysisDate, analysisHour, producer, labo, accreditation, result,
          parameter, unit, remark, location, trouble, qualification, method, fraction, methodFraction, support, status,
          analysisComment, resultComment, specimen, uncertainty, solvent, refResult, quantitationLimit, detectionLimit,
          saturationThreshold)
    }
  }

  /**
   * Jsonx builds the format because Play's Json.format macro cannot handle case classes with more
   * than 22 fields; the JodaReads and JodaWrites imports supply the DateTime reads and writes it
   * needs.
   */
  implicit val format: Format[Analysis] = Jsonx.formatCaseClass[Analysis]
}
