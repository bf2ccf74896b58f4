/*
 * Answers the EXPORT_QUESU RPC with a Quesu csv file. The message is checked with quesuReads, and
 * each station's samples come from sampleDao.getByDateQuesu. Each sample becomes a row led by the
 * station id, and XLSorCSVExportController turns the header and rows into bytes. Those bytes are
 * sent back Base64-encoded inside a JSON object. A message that fails validation gets a JSON reply
 * carrying error 400 instead. initRPC2 binds exportQuesu to the EXPORT_QUESU key on the RPC
 * exchange.
 */
package quesu.controller

import java.util.Base64

import controllers.fileExport.XLSorCSVExportController
import dao.itf.SampleDao
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import fr.belrabex.rabbitmq.util.LogUtil
import javax.inject.{Inject, Singleton}
import model.SampleEdilabo
import org.joda.time.DateTime
import play.api.Configuration
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaReads._
import play.api.libs.json._

@Singleton
class QuesuController @Inject()(implicit logUtil: LogUtil, sampleDao: SampleDao,
                                xLSorCSVExportController: XLSorCSVExportController, configuration: Configuration) extends RPC2 {

  /**
   * Exports as a csv Quesu file the operations of the given qualitometers made between the dates,
   * with their samples, one line each after the qualitometer's id, keeping only the given producers
   * (all of them when the list is empty).
   */
  def exportQuesu(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(QuesuController.quesuReads).fold(
      error => {
        logUtil.error("Error validate Json to get Quesu parameters :\n" + JsError.toJson(error).toString())
        // The failure is returned as a normal reply rather than thrown, so the caller still
        // receives an answer.
        Json.obj("error" -> 400).toString()
      },
      input => {
        val (stations, startDate, endDate, producers) = input
        // The header puts codequalitometre before the sample columns because each row puts the
        // station id before the sample cells. A station 1234.0 gives "1234", and a station with no
        // sample adds no row, so an empty station list gives a header-only file.
        val header = ("codequalitometre" +: SampleEdilabo.getHeaders()).map(h => ExportedData(Some(h)))
        val rows = stations.flatMap(id => sampleDao.getByDateQuesu(id, startDate, endDate, producers)
          .map(sample => ExportedData(Some(id.toInt.toString)) +: sample.toExportData()))
        // The header goes in front of the rows, so it becomes the first line of the csv.
        val result = xLSorCSVExportController.exportFile("csv", header +: rows)
        Json.obj("file" -> Json.obj(
          "filename" -> "export_quesu.csv",
          "extension" -> "csv",
          "content" -> new String(Base64.getEncoder.encode(result)))).toString()
      }
    )
  }

  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, QuesuController.EXPORT_QUESU, RoutingStore.RPC_EXCHANGE, Seq(
      (this.exportQuesu, QuesuController.EXPORT_QUESU, Some(QuesuController.quesuReads.getClass), None)
    ))
}

object QuesuController {
  final val EXPORT_QUESU = "EXPORT_QUESU"

  /**
   * stations and producers must be arrays of numbers, while a missing or null date gives None. Any
   * other failure makes the reply carry error 400.
   */
  val quesuReads: Reads[(Seq[Double], Option[DateTime], Option[DateTime], Seq[Double])] = (
    (JsPath \ "stations").read[Seq[Double]] and
      (JsPath \ "startDate").readNullable[DateTime] and
      (JsPath \ "endDate").readNullable[DateTime] and
      (JsPath \ "producers").read[Seq[Double]]
    ).tupled
}
