/*
 * Produces a station PDF from a zipped Jasper project. The zip is unpacked into a timestamped
 * temporary directory, and the station's bookmarks are collected into a JSON object; for
 * piezometry and quality, blanks are filled from a station of the other type with the same code.
 * For piezometry, measure chronicles are appended. That JSON fills the compiled .jasper report,
 * and the PDF goes to EXPORT_DIRECTORY/tmp. exportStationJasper parses the request and wraps the
 * result of exportJasperModel, which returns Left on success and Right on failure, in a JSON
 * string.
 */
package controllers.fileExport

import java.io._
import javax.inject.Inject

import domain.modelExport.{ModelExportInput, StationModelExport}
import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao}
import fr.belrabex.daeau.piezometry.model.measure.PiezometerChronicRawMeasure
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.daeau.station.links.landmark.StationLandmarkDao
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.util.ErrorUtil
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.DateUtil.setMaxDay
import fr.belrabex.utils._
import model.bookmark._
import util.ExportFileUtils
import net.sf.jasperreports.engine.data.JsonDataSource
import net.sf.jasperreports.engine.{JRException, JasperExportManager, JasperFillManager}
import org.joda.time.DateTime
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._
import play.api.libs.json._

class JasperStationExportController @Inject() (
   implicit logUtil: LogUtil,  modelFileExportController: ModelFileExportController,
   excelBuilder: ExcelBuilder,
   piezoBookmarkBuilder: PiezoBookmarkBuilder,
   qualitoBookmarkBuilder :QualitoBookmarkBuilder,
   pluvioBookmarkBuilder :PluvioBookmarkBuilder,
   hydroBookmarkBuilder: HydroBookmarkBuilder,
   qualitometerDao: QualitometerDao,
   piezometerDao: PiezometerDaeau,
   stationLandmarkDao : StationLandmarkDao,
   piezometerMeasureDao: PiezometerMeasureDao,
   sieauParametersDao: SieauParametersDao) extends Producer {

  /**
   * All four fields are required; a missing or mistyped one makes validation fail, which becomes
   * the 400 JSON error below.
   */
  val jasperModelRead: Reads[(Int, String, String, String)] = (
    (JsPath \ "stationId").read[Int] and
      (JsPath \ "stationType").read[String] and
      (JsPath \ "modelFileName").read[String] and
      (JsPath \ "user").read[String]
    ).tupled

  /**
   * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads it
   * literally; for example a'b becomes 'a'\''b'.
   */
  private def shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

  def exportStationJasper(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    message.validate(jasperModelRead).fold(
      error => ErrorUtil.jsonError("Can't read inputs for Jasper export : " + error.toString, 400),
      { case (stationId, stationType, modelFileName, inputUser) =>
        // The user taken from the message is passed on, and both dates are None, so the piezometry
        // chronicles are not limited by date.
        exportJasperModel(stationId, stationType, modelFileName, inputUser, None, None) match {
          case scala.util.Left((targetPath, fullJson)) =>
            Json.obj(
              "targetPath" -> targetPath.replace(sys.env("UPLOAD_DIRECTORY"), ""),
              "json" -> fullJson
            ).toString()
          case scala.util.Right((error, fullJson)) =>
            Json.obj(
              "status" -> "failed",
              "message" -> error,
              "json" -> fullJson
            ).toString()
        }
      }
    )
  }

  def exportJasperModel(stationId:Int, stationType:String, modelFileName: String, user: String,
                        startDate: Option[DateTime], endDate: Option[DateTime]): scala.util.Either[(String, JsValue), (String, JsValue)] = {
    // This lookup runs before the try, so a missing zip propagates to the caller as an exception
    // instead of returning Right.
    val file = ExportFileUtils.getModelFile(modelFileName + ".zip", stationType)
      .getOrElse(throw new Exception("Can't find Jasper zip project on FTP : " + modelFileName))
    // The directory holding the zip, found by cutting the file name from its absolute path; unzip
    // runs there so the bare file name resolves.
    val zipDir = file.getAbsolutePath.replace(file.getName, "")
    val exportTmpDir = sys.env.getOrElse("EXPORT_DIRECTORY", throw new Exception("EXPORT_DIRECTORY is not in .env"))+ "tmp/"
    // The millisecond suffix gives each export its own extraction directory.
    val jasperDir = exportTmpDir + file.getName.replace(".zip", "") + "_" + new DateTime().getMillis
    val zipCMD = "unzip -d " + shellQuote(jasperDir) + " " + shellQuote(file.getName) + " "
    FileUtil.runCMDInScript(zipDir, Seq(zipCMD))
    // Kept as a var so the catch blocks can return whatever JSON was built before a failure; it is
    // still JsNull if the failure came earlier.
    var fullJson: JsValue = JsNull
    // Recuperation du bookmarksMap et creation du json
    val m = new MapOfBookmarks()
    try {
      // Only the top level of the extracted directory is searched, so the .jasper file must sit at
      // the zip root under the model's name.
      val mainJasperFile = new File(jasperDir).listFiles()
          .find(f => f.getName() == modelFileName + ".jasper")
          .getOrElse(throw new Exception("Unable to find the file " +
            modelFileName + ".jasper on zip archive"))

      // Generate json export from model and station id
      m.init()
      val modelExportInput = ModelExportInput(user, stationId.toString, stationType, modelFileName, Some(modelFileName))
      val stationModelExport = modelFileExportController.getStationModelExport(modelExportInput)
        .getOrElse(throw new Exception("Unknown station type"))

      import fr.belrabex.utils.StationTypeUtil.StationType
      StationType(stationType) match {
        case StationTypeUtil.PIEZOMETRY =>
          piezoBookmarkBuilder.getMarkers(m, stationModelExport)

          // Peut etre une station multi parametres
          qualitometerDao.get(stationModelExport.code()).map(s => StationModelExport.toStationModelExport(s)).foreach(qualitoFound => {
            val m2 = new MapOfBookmarks()
            m2.init()
            qualitoBookmarkBuilder.getMarkers(m2, qualitoFound)
            m2.bookmarks.keys.foreach(k => {
              if(m2.get(k).trim() != "" && m.get(k).trim() == "") {
                m.add(k,m2.get(k))
              }
            })
          })
        case StationTypeUtil.QUALITY =>
          qualitoBookmarkBuilder.getMarkers(m, stationModelExport)

          // Peut etre une station multi parametres
          piezometerDao.find(stationModelExport.code()).map(s => StationModelExport.toStationModelExport(s)).foreach(piezoFound => {
            val m2 = new MapOfBookmarks()
            m2.init()
            piezoBookmarkBuilder.getMarkers(m2, piezoFound)
            m2.bookmarks.keys.foreach(k => {
              if(m2.get(k).trim() != "" && m.get(k).trim() == "") {
                m.add(k,m2.get(k))
              }
            })
          })

        case StationTypeUtil.HYDROMETRY =>
          hydroBookmarkBuilder.getMarkers(m, stationModelExport)
        case StationTypeUtil.PLUVIOMETRY =>
          pluvioBookmarkBuilder.getMarkers(m, stationModelExport)
        // Other station types keep the bookmarks exactly as init() left them.
        case _ =>
      }

      // Remove CMS bookmarks
      val json = m.bookmarks.keys
        .filter { k => { !k.contains("CMS") } }
        .foldLeft(Json.obj())((acc, value) => {
          acc + (value, m.getToJson(value))
        })

      /*
       Time series data mapping for Jasper export
      */
      fullJson = StationTypeUtil.StationType(stationType) match {
        case StationTypeUtil.PIEZOMETRY =>

          // Only the first chart landmark row is used; with none, both values are None.
          val (landmark, groundAlti) = stationLandmarkDao.getChartLandmarks(Seq(stationId)).headOption
            .map(l => (l.lastlandmark, l.groundRefAlti)).getOrElse((None, None))

          val maxMeasures = PiezometryUtils.getPiezoMeasures(stationId, -1, startDate, endDate,
            None, Some("MAX"), Some(2), landmark, groundAlti)(piezometerMeasureDao, sieauParametersDao)

          // Midnight on 1 January of the current year; maxYear keeps only measures strictly after
          // it.
          val startYear = new DateTime().withDayOfYear(1).withTimeAtStartOfDay().getMillis
          val maxYear = maxMeasures
            .filter(_.date.getMillis > startYear)

          val startEnveloppe = Some(new DateTime().withDayOfYear(1).withTimeAtStartOfDay())
          // The envelope spans the current calendar year, ending on 31 December with setMaxDay
          // applied.
          val endEnveloppe = Some(setMaxDay(new DateTime().plusYears(1).withDayOfYear(1).minusDays(1)))

          val enveloppeMax = PiezometryUtils.calculatePiezoMeasures(-1, Some("ENVELOPPE_MAX"), maxMeasures, Some(2),
            landmark, groundAlti, startEnveloppe = startEnveloppe, endEnveloppe = endEnveloppe)(sieauParametersDao)
          val enveloppeMin = PiezometryUtils.calculatePiezoMeasures(-1, Some("ENVELOPPE_MIN"), maxMeasures, Some(2),
            landmark, groundAlti, startEnveloppe = startEnveloppe, endEnveloppe = endEnveloppe)(sieauParametersDao)

          json + ("CHRONIQUES", piezoMeasuresNGFToJson(maxMeasures)) +
            ("CHRONIQUES_ANNEE", piezoMeasuresNGFToJson(maxYear)) +
            ("CHRONIQUES_MAX", piezoMeasuresNGFToJson(enveloppeMax)) +
            ("CHRONIQUES_MIN", piezoMeasuresNGFToJson(enveloppeMin))

        case _ => json
      }

      val fullJsonString = fullJson.toString()
      val targetStream = new ByteArrayInputStream(fullJsonString.getBytes("UTF-8"))
      val jsonDataSource = new JsonDataSource(targetStream)
      // No report parameters are passed; the report reads every field from the JSON data source.
      val jasperPrint = JasperFillManager.fillReport(mainJasperFile.getAbsolutePath, null, jsonDataSource)

      val targetPath = sys.env.getOrElse("EXPORT_DIRECTORY", throw new Exception("EXPORT_DIRECTORY is not in .env")) +
        "tmp/" + stationModelExport.code() + "_" + modelFileName + ".pdf"
      val output = new File(targetPath)
      val outputStream = new FileOutputStream(output)
      // The finally block closes the stream even if the PDF export throws.
      try JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream) finally outputStream.close()
      FileUtil.runCMDInScript(zipDir, Seq("rm -rf " + shellQuote(jasperDir) + " "))
      scala.util.Left((targetPath, fullJson))
    } catch {
      // JRException is listed first because it would otherwise be caught by the Exception case;
      // both cases delete the extraction directory and return Right with the message and any JSON
      // built so far.
      case e: JRException => logUtil.printError(e)
        logUtil.error("List of keys : " + m.bookmarks.keys.toSeq.mkString(","))
        FileUtil.runCMDInScript(zipDir, Seq("rm -rf " + shellQuote(jasperDir) + " "))
        scala.util.Right((e.getMessage, fullJson))
      case e: Exception => e.printStackTrace()
        logUtil.error("List of keys : " + m.bookmarks.keys.toSeq.mkString(","))
        logUtil.printError(e)
        logUtil.error("List of keys : " + m.bookmarks.keys.toSeq.mkString(","))
        FileUtil.runCMDInScript(zipDir, Seq("rm -rf " + shellQuote(jasperDir) + " "))
        scala.util.Right((e.getMessage, fullJson))
    }
  }

  /**
   * Measures without a value are dropped. A missing initialPoint counts as 2. Any other
   * initialPoint adds a null point one second earlier; for example, a measure at 10:00:00 with
   * point 1 yields a null row at 09:59:59 with pointInitial "2", then the measure with "1". Values
   * are negated.
   */
  def piezoMeasuresToJson(measures: Seq[PiezometerChronicRawMeasure]): JsArray = {
    JsArray(measures
      .filter(_.value.nonEmpty)
      .flatMap(m => {
        m.initialPoint.getOrElse(2) match {
          case 2 =>
            // No transformation
            Seq(m)
          case _ =>
            // create a point just before changing the initial point
            Seq(m.copy(date = m.date.minusSeconds(1), value = None, initialPoint = None),m)
        }
      }).map(m => {
      Json.obj(
        "measureDate" -> JsString(m.date.toString("dd/MM/yyyy HH:mm:ss")),
        "valeur" -> {
          if (m.value.isDefined)
            JsNumber(-m.value.get)
          else
            JsNull
        },
        "pointInitial" -> JsString(m.initialPoint.getOrElse(2).toString)
      )
    })
    )
  }

  /**
   * Same row shaping as piezoMeasuresToJson, but valeur is the NGF value without negation; since
   * filtering is on value, a measure with a value and no NGF still yields a row with a null
   * valeur.
   */
  def piezoMeasuresNGFToJson(measures: Seq[PiezometerChronicRawMeasure]): JsArray = {
    JsArray(measures
      .filter(_.value.nonEmpty)
      .flatMap(m => {
        m.initialPoint.getOrElse(2) match {
          case 2 =>
            // No transformation
            Seq(m)
          case _ =>
            // create a point just before changing the initial point
            Seq(m.copy(date = m.date.minusSeconds(1), NGF = None, initialPoint = None),m)
        }
      }).map(m => {
      Json.obj(
        "measureDate" -> JsString(m.date.toString("dd/MM/yyyy HH:mm:ss")),
        "valeur" -> {
          if (m.NGF.isDefined)
            JsNumber(m.NGF.get)
          else
            JsNull
        },
        "pointInitial" -> JsString(m.initialPoint.getOrElse(2).toString)
      )
    })
    )
  }

}
