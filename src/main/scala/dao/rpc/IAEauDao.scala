/*
 * Sends water-quality analyses to a remote processing chain over HTTP and turns its answers into
 * conformity or outlier results. Each public method builds a JSON request holding the user, the
 * APPLICATION_NAME environment variable, a chain code and tables described by numbered column
 * headers. It posts the request to the base URL followed by that code, then waits up to five
 * minutes for the reply. The reply is read as a sequence of IAEauResult, and only the rows of its
 * first element are converted. The methods share only the base URL and the date writer, so they
 * can be called in any order. Any exception, or a reply that fails validation, is logged through
 * the caller's LogUtil and yields an empty sequence.
 */
package dao.rpc

import javax.inject.{Inject, Singleton}

import fr.belrabex.daeau.iaeau.model.IAEauResult
import fr.belrabex.daeau.quality.model.AnalyseConformity
import domain.ThresholdFormatConformity
import fr.belrabex.rabbitmq.util.LogUtil
import model.{AnalyseResult, ConformityResult, OutlierResult}
import org.joda.time.DateTime
import play.api.Configuration
import play.api.libs.json.{JodaWrites, JsValue, Json, Writes}
import play.api.libs.ws.WSClient
import utils.FunctionUtil._
import utils.QualityConstants

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.language.postfixOps

@Singleton
class IAEauDao @Inject()(configuration: Configuration) {
  /**
   * The chain code is appended with no separator, so any separator must already be part of the
   * configured or default value.
   */
  private val chainUrl = configuration.getOptional[String]("iaeau.chain.url").getOrElse(QualityConstants.IAEAU_CHAIN_URL)
  // the chain reads its dates as integers: epoch milliseconds
  private implicit val dateWrites: Writes[DateTime] = JodaWrites.JodaDateTimeNumberWrites

  /**
   * Sends analyses as input 1, with one thirteen-cell row per analysis, and thresholds as input 3,
   * with one parameter, min and max row each.
   */
  def getConformityResult(user: String, analysis: Seq[AnalyseConformity], thresholds: Seq[ThresholdFormatConformity])
                         (implicit logUtil: LogUtil, ws: WSClient): Seq[ConformityResult] = {
    try {
      val url = chainUrl + "CONFORMITE_QUALITE"
      val content =
        Json.obj(
          "sieauUser" -> user,
          "sieauInstance" -> System.getenv("APPLICATION_NAME"),
          "chainCode" -> "CONFORMITE_QUALITE",
          "overrideInputNodes" -> Json.arr(2),
          "outputsToTake" -> Json.arr(2),
          "inputs" -> Json.arr(
            Json.obj(
              "id" -> 1,
              "idFormat" -> "analysis",
              "dataColumns" -> Json.arr(
                Json.obj("column" -> 1, "name" -> "idStation", "dataFormat" -> "integer"),
                Json.obj("column" -> 2, "name" -> "numSample", "dataFormat" -> "integer"),
                Json.obj("column" -> 3, "name" -> "numAnalyse", "dataFormat" -> "integer"),
                Json.obj("column" -> 4, "name" -> "parameter", "dataFormat" -> "integer"),
                Json.obj("column" -> 5, "name" -> "result", "dataFormat" -> "number"),
                Json.obj("column" -> 6, "name" -> "qualification", "dataFormat" -> "integer"),
                Json.obj("column" -> 7, "name" -> "status", "dataFormat" -> "integer"),
                Json.obj("column" -> 8, "name" -> "remark", "dataFormat" -> "integer"),
                Json.obj("column" -> 9, "name" -> "lq", "dataFormat" -> "number"),
                Json.obj("column" -> 10, "name" -> "ld", "dataFormat" -> "number"),
                Json.obj("column" -> 11, "name" -> "sampleDate", "dataFormat" -> "integer"),
                Json.obj("column" -> 12, "name" -> "AnalyseDate", "dataFormat" -> "integer"),
                Json.obj("column" -> 13, "name" -> "unit", "dataFormat" -> "integer")
              ),
              "data" -> Json.toJson(analysis.map(a => {
                // If toInt gives no value for the analysis qualification, the row uses the
                // operation-level qualification instead; status follows the same rule on the next
                // line.
                val qualification = toInt(a.qualification.getOrElse(""))
                val status = toInt(a.status.getOrElse(""))

                // Cell order must match the column numbers declared above, with station first and
                // unit thirteenth; the two dates go out as epoch milliseconds.
                Json.arr(
                  a.stationId,
                  a.numSample,
                  a.numAnalyse,
                  toInt(a.parameter.getOrElse("")),
                  a.result,
                  if(qualification.isDefined) Json.toJson(qualification) else Json.toJson(a.operationQualification),
                  if(status.isDefined) Json.toJson(status) else Json.toJson(a.operationStatus),
                  toInt(a.remark.getOrElse("")),
                  a.lq,
                  a.ld,
                  a.sampleDate,
                  a.analyseDate,
                  toInt(a.unit.getOrElse(""))
                )
              }))
            ),
            Json.obj(
              "id" -> 3,
              "idFormat" -> "thresholds",
              "dataColumns" -> Json.arr(
                Json.obj("column" -> 1, "name" -> "parameter", "dataFormat" -> "text"),
                Json.obj("column" -> 2, "name" -> "min", "dataFormat" -> "number"),
                Json.obj("column" -> 3, "name" -> "max", "dataFormat" -> "number")
              ),
              "data" -> Json.toJson(thresholds.map(t => Json.arr(t.parameter, t.min, t.max)))
            )
          )
        )

      // Blocks the calling thread; a timeout throws and is caught below, giving an empty result.
      val result: JsValue = Await.result(ws.url(url).withHeaders("Authorization" -> "token").post(content), 5 minutes).json
      // One ConformityResult is built per row of the first reply element.
      result.validate[Seq[IAEauResult]].fold(
        err => {logUtil.error(err.toString); Seq()},
        read => read.head.data.map(res => ConformityResult.toResult(res))
      )
    } catch {
      // Catches network errors, timeouts, JSON parsing errors and head on an empty reply alike.
      case e: Exception =>
        logUtil.error(e.getMessage)
        Seq()
    }
  }

  /**
   * Sends two tables with the same headers, history as input 1 and current analyses as input 2,
   * and maps each returned cell to an OutlierResult for stationId.
   */
  def getOutlierResult(user: String, analysis: Seq[AnalyseConformity], prevAnalysis: Seq[AnalyseResult],
                       parameterCodes: Seq[String], stationId: Double)
                      (implicit logUtil: LogUtil, ws: WSClient): Seq[OutlierResult] = {
    try {
      val url = chainUrl + "IDENT_ABERRANTE"

      // First column is the date, followed by one column per parameter code
      var cpt = 1
      // cpt numbers the parameter columns after the date: with codes A and B, date is column 1, A
      // is 2 and B is 3.
      val headers = Json.toJson(
        Json.obj("column" -> 1, "name" -> "date", "dataFormat" -> "date") +:
        parameterCodes.map(code => {cpt += 1; Json.obj("column" -> cpt, "name" -> code, "dataFormat" -> "number")})
      )

      // Groups history by sample time in epoch milliseconds, and the sorted keys make the rows
      // chronological.
      val prevAnalysisGroup = prevAnalysis.groupBy(a => a.date.toDate.getTime)
      val dataHisto = prevAnalysisGroup.keys.toSeq.sorted.map(key => {
        val paramValue = parameterCodes.map( code => {
          // Only the first match for a parameter at a timestamp is kept, and a missing parameter
          // leaves that cell empty.
          val found = prevAnalysisGroup.getOrElse(key, Seq()).find(a => a.parameter == code && a.date.toDate.getTime == key)
          Json.toJson(found.map(a => a.result))
        })

        // For key 1000 and codes A and B, with only A measured at 3.2, the row is [1000, 3.2,
        // null].
        Json.toJson(key) +: paramValue
      })

      // an analysis without a sample date is grouped and looked up at the same time
      val now = DateTime.now()
      val analysisGroup = analysis.groupBy(a => a.sampleDate.getOrElse(now).toDate.getTime)
      val dataOper = analysisGroup.keys.toSeq.sorted.map(key => {
        val paramValue = parameterCodes.map( code => {
          // An analysis with no parameter is compared as an empty string, so it can only fill a
          // column whose code is empty.
          val found = analysisGroup.getOrElse(key, Seq()).find(a => a.parameter.getOrElse("") == code && a.sampleDate.getOrElse(now).toDate.getTime == key)
          Json.toJson(found.map(a => a.result))
        })

        Json.toJson(key) +: paramValue
      })

      // Both inputs reuse headers, so the history and current tables declare identical columns.
      val content =
        Json.obj(
          "sieauUser" -> user,
          "sieauInstance" -> System.getenv("APPLICATION_NAME"),
          "chainCode" -> "IDENT_ABERRANTE",
          "overrideInputNodes" -> Json.arr(2, 3),
          "outputsToTake" -> Json.arr(3),
          "inputs" -> Json.arr(
            Json.obj(
              "id" -> 1,
              "idFormat" -> "data_histo",
              "dataColumns" -> headers,
              "data" -> Json.toJson(dataHisto)
            ),
            Json.obj(
              "id" -> 2,
              "idFormat" -> "data_oper",
              "dataColumns" -> headers,
              "data" -> Json.toJson(dataOper)
            )
          )
        )

      // Same blocking wait and timeout handling as the conformity call.
      val result: JsValue = Await.result(ws.url(url).withHeaders("Authorization" -> "token").post(content), 5 minutes).json

      result.validate[Seq[IAEauResult]].fold(
        err => {logUtil.error(err.toString); Seq()},
        read => read.head.data.flatMap(res => {
          // The first cell of each output row is the timestamp in milliseconds; if it has no
          // value, get throws and the whole call returns empty.
          val date = new DateTime(res.head.value.get.toLong)
          // Remaining cells line up by index with parameterCodes: [t, 1.0, 2.0] with codes A and B
          // gives A=1.0 and B=2.0. A row longer than the code list throws and empties the result.
          res.tail.zipWithIndex.map{case (value, i) => OutlierResult.toResult(stationId, date, parameterCodes(i), value)}
        })
      )
    } catch {
      // Any failure, including an out-of-range index above, is logged and returns an empty
      // sequence.
      case e: Exception =>
        logUtil.error(e.getMessage)
        Seq()
    }
  }
}
