package fr.belrabex.daeau.quality.chronicAnalysis

import ai.x.play.json.Jsonx
import anorm.{RowParser, SqlParser, ~}
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
/***
  * ChAnalysis
  * id - the chronic id on which result belong
  * operation - the operation id on which result belong
  * date - the date of the taken sample
  * parameter - the parameter dea code on which result belong
  * unit - the unit on which result is given
  * result - the analysis result
  * remark - the remark on the result
  * localization - the localization code of the phreatimetric sensor
  * lq - the minimal quantification level
  * ld - the limit of detection
  * saturationThreshold - the saturation threshold of the qualitometer
  * qualification - qualification code indicating if the valeur exist
  * status -Status code of the valeur (validate/invalidate)
  * */
case class ChAnalysis(qualitometer: Double,
                      id: Double,
                      sample : Double,
                      operation: Double,
                      date : Option[DateTime] = None,
                      parameter : Option[String] = None,
                      unit : Option[String] = None,
                      result : Option[Double] = None,
                      remark : Option[String] = None,
                      localization : Option[String] = None,
                      lq : Option[Double] = None,
                      ld : Option[Double] = None,
                      saturationThreshold : Option[Double] = None,
                      qualification : Option[String] = None,
                      status : Option[String] = None,
                      fraction : Option[String] = None,
                      method : Option[String] = None,
                      labo : Option[Double] = None,
                      refLabo : Option[String] = None,
                      numSample : Option[Int] = None,
                      accreditation : Option[String] = None,
                      difficulty : Option[String] = None,
                      analysisComment : Option[String] = None,
                      resultComment : Option[String] = None,
                      analysisDoubt : Option[Double] = None,
                      solvent : Option[String] = None,
                      extractionMethod : Option[String] = None,
                      extractionEfficiency : Option[Double] = None,
                      filterVolume : Option[Double] = None,
                      manager : Option[Int] = None,
                      resultRef : Option[Double] = None,
                      jobExecutionId: Option[Long] = None,
                      importDate : Option[DateTime] = None,
                      updateDate : Option[DateTime] = None,
                      updateLogin : Option[String] = None) {

  /**
   * Drops the lab and extraction details, from method through resultRef, but keeps labo.
   */
  def toLight: ChAnalysisLight =
    // Positional arguments, so this order must match the ChAnalysisLight constructor parameter by
    // parameter.
    new ChAnalysisLight(qualitometer, id, sample, operation, date, parameter, unit, result, remark, localization, lq,
      ld, saturationThreshold, qualification, status, fraction, labo, jobExecutionId, importDate, updateDate,
      updateLogin)
}

object ChAnalysis {
  /**
   * Jsonx is used because the class has 35 fields, more than the 22 that Play's own Json.format
   * macro accepts.
   */
  implicit val format: Format[ChAnalysis] = Jsonx.formatCaseClass[ChAnalysis]

  // columns are read by position, in the order of the case class fields
  implicit val parser: RowParser[ChAnalysis] = {
    // Anorm positions are 1-based, so column 1 is qualitometer and column 35 is updateLogin. The
    // first four columns are read without Option, so a null in any of them fails the row instead
    // of giving None.
    SqlParser.get[Double](1) ~
    SqlParser.get[Double](2) ~
    SqlParser.get[Double](3) ~
    SqlParser.get[Double](4) ~
    SqlParser.get[Option[DateTime]](5) ~
    SqlParser.get[Option[String]](6) ~
    SqlParser.get[Option[String]](7) ~
    SqlParser.get[Option[Double]](8) ~
    SqlParser.get[Option[String]](9) ~
    SqlParser.get[Option[String]](10) ~
    SqlParser.get[Option[Double]](11) ~
    SqlParser.get[Option[Double]](12) ~
    SqlParser.get[Option[Double]](13) ~
    SqlParser.get[Option[String]](14) ~
    SqlParser.get[Option[String]](15) ~
    SqlParser.get[Option[String]](16) ~
    SqlParser.get[Option[String]](17) ~
    SqlParser.get[Option[Double]](18) ~
    SqlParser.get[Option[String]](19) ~
    SqlParser.get[Option[Int]](20) ~
    SqlParser.get[Option[String]](21) ~
    SqlParser.get[Option[String]](22) ~
    SqlParser.get[Option[String]](23) ~
    SqlParser.get[Option[String]](24) ~
    SqlParser.get[Option[Double]](25) ~
    SqlParser.get[Option[String]](26) ~
    SqlParser.get[Option[String]](27) ~
    SqlParser.get[Option[Double]](28) ~
    SqlParser.get[Option[Double]](29) ~
    SqlParser.get[Option[Int]](30) ~
    SqlParser.get[Option[Double]](31) ~
    SqlParser.get[Option[Long]](32) ~
    SqlParser.get[Option[DateTime]](33) ~
    SqlParser.get[Option[DateTime]](34) ~
    SqlParser.get[Option[String]](35) map {
      // The names bind by position in the left-nested ~ chain. Swapping two neighbours of the same
      // type, such as lq and ld, still compiles but silently exchanges their values.
      case qualitometer ~ id ~ sample ~ operation ~ date ~ parameter ~ unit ~ result ~ remark ~ localization ~ lq ~ ld ~
        saturationThreshold ~ qualification ~ status ~ fraction ~ method ~ labo ~ refLabo ~ numSample ~ accreditation ~
        difficulty ~ analysisComment ~ resultComment ~ analysisDoubt ~ solvent ~ extractionMethod ~ extractionEfficiency ~
        filterVolume ~ manager ~ resultRef ~ jobExecutionId ~ importDate ~ updateDate ~ updateLogin =>
      // Arguments are positional and must follow the case class field order. Adding a field means
      // adding a column, a get, a pattern name and an argument here at the same index.
      ChAnalysis(qualitometer, id, sample, operation, date, parameter, unit, result, remark, localization, lq, ld,
        saturationThreshold, qualification, status, fraction, method, labo, refLabo, numSample, accreditation,
        difficulty, analysisComment, resultComment, analysisDoubt, solvent, extractionMethod, extractionEfficiency,
        filterVolume, manager, resultRef, jobExecutionId, importDate, updateDate, updateLogin)
    }
  }
}
