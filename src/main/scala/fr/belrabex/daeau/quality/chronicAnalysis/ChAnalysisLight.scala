/*
 * Holds one analysis record with four required numeric keys and seventeen optional measurement and
 * audit fields, and converts it to and from other forms. Rows come in through the anorm parser,
 * which reads columns 1 to 21 by position in the same order as the constructor. JSON goes both
 * ways through a hand-written Format: reads checks every field and reports all failures together,
 * and writes leaves out absent optional fields. toLight flattens the record into a positional
 * sequence, and toChAnalysis copies it into a ChAnalysis.
 */
package fr.belrabex.daeau.quality.chronicAnalysis

import java.io.{PrintWriter, StringWriter}

import anorm.{RowParser, SqlParser, ~}
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import ai.x.play.json.JsLookupResultExtensions

/**
 * The parameter order is a contract shared by toLight, the row parser's column indices and both
 * constructor calls in the companion. A new field must be added at the same position in all of
 * them. The first four have no default, so every caller must supply them.
 */
case class ChAnalysisLight(qualitometer: Double,
                           id: Double,
                           sample: Double,
                           operation: Double,
                           date: Option[DateTime] = None,
                           parameter: Option[String] = None,
                           unit: Option[String] = None,
                           result: Option[Double] = None,
                           remark: Option[String] = None,
                           localization: Option[String] = None,
                           lq: Option[Double] = None,
                           ld: Option[Double] = None,
                           saturationThreshold: Option[Double] = None,
                           qualification: Option[String] = None,
                           status: Option[String] = None,
                           fraction: Option[String] = None,
                           labo: Option[Double] = None,
                           jobExecutionId: Option[Long] = None,
                           importDate: Option[DateTime] = None,
                           updateDate: Option[DateTime] = None,
                           updateLogin: Option[String] = None) {

  /**
   * Returns 21 entries in constructor order, with the four required values wrapped in Some so
   * every slot has the same shape. Entry 0 is qualitometer and entry 20 is updateLogin, so entry n
   * lines up with parser column n + 1. The element type Option[Any] drops the static field types,
   * so readers must know each position's type.
   */
  def toLight() = Seq[Option[Any]](
    Some(this.qualitometer),
    Some(this.id),
    Some(this.sample),
    Some(this.operation),
    this.date,
    this.parameter,
    this.unit,
    this.result,
    this.remark,
    this.localization,
    this.lq,
    this.ld,
    this.saturationThreshold,
    this.qualification,
    this.status,
    this.fraction,
    this.labo,
    this.jobExecutionId,
    this.importDate,
    this.updateDate,
    this.updateLogin)

  def toChAnalysis: ChAnalysis =
    // The first sixteen values are passed by position and the last five by name, so those five
    // bind to the ChAnalysis parameters with matching names whatever their position there.
    ChAnalysis(qualitometer, id, sample, operation, date, parameter, unit, result, remark, localization, lq, ld,
      saturationThreshold, qualification, status, fraction, labo = labo, jobExecutionId = jobExecutionId,
      importDate = importDate, updateDate = updateDate, updateLogin = updateLogin)

}

object ChAnalysisLight {
  /**
   * Each field is read on its own instead of through a combinator chain, so a single call can
   * return the errors for every bad field at once.
   */
  implicit val format: Format[ChAnalysisLight] = new Format[ChAnalysisLight]{
    // Keeps a successful read; otherwise the path resolution error takes precedence over the read error
    private def orResolved[T](json: JsValue, path: JsPath, result: JsResult[T]): JsResult[T] = {
      // asSingleJsResult fails when the path does not lead to exactly one value, for example when
      // the key is missing from the object.
      val resolved = path.asSingleJsResult(json)
      (resolved, result) match {
        // A successful read wins even when the path did not resolve, so a read that accepts an
        // absent key is not overridden.
        case (_, _: JsSuccess[_]) => result
        // If the path failed, its error is returned and the read error is dropped; if the path
        // resolved, the read's own error comes back. A missing "qualitometer" key therefore
        // reports the path error.
        case _ => resolved.flatMap(_ => result)
      }
    }

    override def reads(json: JsValue) = {
      // repath prefixes any error with the field's path, so the combined error list shows which
      // key each message belongs to. The same two-step pattern repeats for all 21 fields.
      val qualitometerResult = (json \ "qualitometer").validateAuto[Double].repath(__ \ "qualitometer")
      val qualitometerOut = orResolved(json, __ \ "qualitometer", qualitometerResult)
      val idResult = (json \ "id").validateAuto[Double].repath(__ \ "id")
      val idOut = orResolved(json, __ \ "id", idResult)
      val sampleResult = (json \ "sample").validateAuto[Double].repath(__ \ "sample")
      val sampleOut = orResolved(json, __ \ "sample", sampleResult)
      val operationResult = (json \ "operation").validateAuto[Double].repath(__ \ "operation")
      val operationOut = orResolved(json, __ \ "operation", operationResult)
      val dateResult = (json \ "date").validateAuto[Option[DateTime]].repath(__ \ "date")
      val dateOut = orResolved(json, __ \ "date", dateResult)
      val parameterResult = (json \ "parameter").validateAuto[Option[String]].repath(__ \ "parameter")
      val parameterOut = orResolved(json, __ \ "parameter", parameterResult)
      val unitResult = (json \ "unit").validateAuto[Option[String]].repath(__ \ "unit")
      val unitOut = orResolved(json, __ \ "unit", unitResult)
      val resultResult = (json \ "result").validateAuto[Option[Double]].repath(__ \ "result")
      val resultOut = orResolved(json, __ \ "result", resultResult)
      val remarkResult = (json \ "remark").validateAuto[Option[String]].repath(__ \ "remark")
      val remarkOut = orResolved(json, __ \ "remark", remarkResult)
      val localizationResult = (json \ "localization").validateAuto[Option[String]].repath(__ \ "localization")
      val localizationOut = orResolved(json, __ \ "localization", localizationResult)
      val lqResult = (json \ "lq").validateAuto[Option[Double]].repath(__ \ "lq")
      val lqOut = orResolved(json, __ \ "lq", lqResult)
      val ldResult = (json \ "ld").validateAuto[Option[Double]].repath(__ \ "ld")
      val ldOut = orResolved(json, __ \ "ld", ldResult)
      val saturationThresholdResult = (json \ "saturationThreshold").validateAuto[Option[Double]].repath(__ \ "saturationThreshold")
      val saturationThresholdOut = orResolved(json, __ \ "saturationThreshold", saturationThresholdResult)
      val qualificationResult = (json \ "qualification").validateAuto[Option[String]].repath(__ \ "qualification")
      val qualificationOut = orResolved(json, __ \ "qualification", qualificationResult)
      val statusResult = (json \ "status").validateAuto[Option[String]].repath(__ \ "status")
      val statusOut = orResolved(json, __ \ "status", statusResult)
      val fractionResult = (json \ "fraction").validateAuto[Option[String]].repath(__ \ "fraction")
      val fractionOut = orResolved(json, __ \ "fraction", fractionResult)
      val laboResult = (json \ "labo").validateAuto[Option[Double]].repath(__ \ "labo")
      val laboOut = orResolved(json, __ \ "labo", laboResult)
      val jobExecutionIdResult = (json \ "jobExecutionId").validateAuto[Option[Long]].repath(__ \ "jobExecutionId")
      val jobExecutionIdOut = orResolved(json, __ \ "jobExecutionId", jobExecutionIdResult)
      val importDateResult = (json \ "importDate").validateAuto[Option[DateTime]].repath(__ \ "importDate")
      val importDateOut = orResolved(json, __ \ "importDate", importDateResult)
      val updateDateResult = (json \ "updateDate").validateAuto[Option[DateTime]].repath(__ \ "updateDate")
      val updateDateOut = orResolved(json, __ \ "updateDate", updateDateResult)
      val updateLoginResult = (json \ "updateLogin").validateAuto[Option[String]].repath(__ \ "updateLogin")
      val updateLoginOut = orResolved(json, __ \ "updateLogin", updateLoginResult)
      // Keeps only the failures, so an input with bad "id" and "lq" values reports both instead of
      // stopping at the first.
      val errs: Seq[JsError] = Seq(qualitometerOut, idOut, sampleOut, operationOut, dateOut, parameterOut, unitOut, resultOut,
        remarkOut, localizationOut, lqOut, ldOut, saturationThresholdOut, qualificationOut, statusOut, fractionOut, laboOut,
        jobExecutionIdOut, importDateOut, updateDateOut, updateLoginOut) collect { case err: JsError => err }
      // With no errors, every .get below is called on a JsSuccess. Otherwise the else branch
      // merges the error lists of all failed fields into one JsError.
      if(errs.isEmpty){
        try{
          JsSuccess(ChAnalysisLight(qualitometerOut.get, idOut.get, sampleOut.get, operationOut.get, dateOut.get, parameterOut.get,
            unitOut.get, resultOut.get, remarkOut.get, localizationOut.get, lqOut.get, ldOut.get, saturationThresholdOut.get,
            qualificationOut.get, statusOut.get, fractionOut.get, laboOut.get, jobExecutionIdOut.get, importDateOut.get,
            updateDateOut.get, updateLoginOut.get))
        } catch {
          // An IllegalArgumentException thrown while building the record becomes a JsError instead
          // of escaping from reads.
          case ex: IllegalArgumentException =>
            val sw: StringWriter = new StringWriter
            ex.printStackTrace(new PrintWriter(sw))
            // The message is the full printed stack trace, and the exception itself is attached as
            // the error argument.
            JsError(JsonValidationError(sw.toString, ex))
        }
      }else JsError(errs.flatMap(_.errors))
    }

    // A None optional field turns into JsNull and is then filtered out, so the key is missing from
    // the output rather than null. A record with only the four keys writes a four-entry object,
    // which reads accepts back.
    override def writes(chAnalysisLight: ChAnalysisLight) = JsObject(Seq(
      "qualitometer" -> Json.toJson(chAnalysisLight.qualitometer),
      "id" -> Json.toJson(chAnalysisLight.id),
      "sample" -> Json.toJson(chAnalysisLight.sample),
      "operation" -> Json.toJson(chAnalysisLight.operation),
      "date" -> Json.toJson(chAnalysisLight.date),
      "parameter" -> Json.toJson(chAnalysisLight.parameter),
      "unit" -> Json.toJson(chAnalysisLight.unit),
      "result" -> Json.toJson(chAnalysisLight.result),
      "remark" -> Json.toJson(chAnalysisLight.remark),
      "localization" -> Json.toJson(chAnalysisLight.localization),
      "lq" -> Json.toJson(chAnalysisLight.lq),
      "ld" -> Json.toJson(chAnalysisLight.ld),
      "saturationThreshold" -> Json.toJson(chAnalysisLight.saturationThreshold),
      "qualification" -> Json.toJson(chAnalysisLight.qualification),
      "status" -> Json.toJson(chAnalysisLight.status),
      "fraction" -> Json.toJson(chAnalysisLight.fraction),
      "labo" -> Json.toJson(chAnalysisLight.labo),
      "jobExecutionId" -> Json.toJson(chAnalysisLight.jobExecutionId),
      "importDate" -> Json.toJson(chAnalysisLight.importDate),
      "updateDate" -> Json.toJson(chAnalysisLight.updateDate),
      "updateLogin" -> Json.toJson(chAnalysisLight.updateLogin)
    ).filterNot( _._2 == JsNull ))
  }

  /**
   * Columns are read by 1-based position, not by name, so the query's select list must follow
   * constructor order exactly. The first four columns use non-Option types, so a null there makes
   * the row fail to parse, while the others map null to None.
   */
  implicit val parser: RowParser[ChAnalysisLight] = {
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
      SqlParser.get[Option[Double]](17) ~
      SqlParser.get[Option[Long]](18) ~
      SqlParser.get[Option[DateTime]](19) ~
      SqlParser.get[Option[DateTime]](20) ~
      SqlParser.get[Option[String]](21) map{
      case
        // The ~ operators nest to the left, so this pattern takes the 21 values apart in the order
        // they were combined above.
        qualitometer ~
        id ~
        sample ~
        operation ~
        date ~
        parameter ~
        unit ~
        result ~
        remark ~
        localization ~
        lq ~
        ld ~
        saturationThreshold ~
        qualification ~
        status ~
        fraction ~
        labo ~
        jobExecutionId ~
        importDate ~
        updateDate ~
        updateLogin =>

        // The values are passed by position, so the column order, the pattern order and the
        // constructor order must all stay aligned.
        ChAnalysisLight(
          qualitometer,
          id,
          sample,
          operation,
          date,
          parameter,
          unit,
          result,
          remark,
          localization,
          lq,
          ld,
          saturationThreshold,
          qualification,
          status,
          fraction,
          labo,
          jobExecutionId,
          importDate,
          updateDate,
          updateLogin
        )
    }
  }
}
