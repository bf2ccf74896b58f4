/*
 * Builds a filled-in Word or Excel document from a template file for one station, returned either
 * as a base64 JSON reply to an RPC message (export) or as raw bytes (prepareExportFile). Both
 * paths load the station through getStationModelExport, check the template's extension with
 * getExtension, fill a fresh MapOfBookmarks with the builder for the station's type, and pass the
 * map to getContentByExtension, which picks the Word or Excel builder. For piezometers and
 * qualitometers, a station of the other kind with the same code is looked up too, and its
 * non-blank values fill the gaps left in the main map. The bookmark map is created per call, so
 * requests share only the injected DAOs and builders.
 */
package controllers.fileExport

import javax.inject.Inject

import controllers.exportTmp.stationModelFile.ExportStationModelFileParams
import org.joda.time.DateTime
import play.api.Environment
import scala.util.{Try, Success, Failure}
import constants.{StationTypeConstants, ExtensionTypeConstants}
import model.bookmark._
import domain.modelExport.{StationModelExport, ModelExportInput}
import fr.belrabex.daeau.hydrometry.itf.HydrologicalStationDao
import fr.belrabex.daeau.piezometry.itf.PiezometerDaeau
import fr.belrabex.daeau.pluviometry.itf.PluviometerDao
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.rabbitmq.api.Producer
import fr.belrabex.rabbitmq.util.LogUtil
import play.api.libs.json._

/**
 * The DAOs, bookmark builders, Excel builder and Play Environment are all injected, and the
 * implicit parameter list also makes them available as implicits inside the class.
 */
class ModelFileExportController @Inject()(implicit logUtil: LogUtil, piezometerDao: PiezometerDaeau, qualitometerDao: QualitometerDao,
                                          pluviometerDao: PluviometerDao, hydrologicalStationDao: HydrologicalStationDao, piezoBookmarkBuilder: PiezoBookmarkBuilder,
                                          qualitoBookmarkBuilder: QualitoBookmarkBuilder, pluvioBookmarkBuilder: PluvioBookmarkBuilder,
                                          hydroBookmarkBuilder: HydroBookmarkBuilder, excelBuilder: ExcelBuilder, environment: Environment) extends Producer {

  /**
    * @api {rpc} utils.export.model.file Export file with word model or excel model
    * @apiGroup Export
    * @apiName ExportModelFile
    * @apiDescription  Return base64 encoded file
    *
    * @apiParam (query) {Object} input in an array
    * @apiParam (input) {Integer} stationId code used in DB to identify the qualitometer
    * @apiParam (input) {String} stationType type of the station : <br/> - "piezometer" <br/>  0 -"qualitometer" <br/>  0 - "pluviometer" <br/>  0 - "hydrometer" <br/>
    * @apiParam (input) {String} resultFileName Name to give to the file while being saved
    * @apiParam (input) {String} filenameModelExport path and name of the word model
    * @apiParam (input) {String} [lang = 'fr'] language to use for data
    *
    * @apiParamExample  {String} Exemple of a RPC query for export in word format :
    * {
    *   "filenameModelExport": "file.xlsx",
    *   "stationType": "piezometer",
    *   "stationId": 9992312,
    *   "resultFileName": "file-exported.xlsx"
    * }
    *
    * @apiSuccess (Success 200) {Object} file file object composed by two strings: fileName + file content in base64
    *
    * @apiSuccessExample {json} Success-Response:
    * HTTP/1.1 200 OK
    * {'file':
    * { 'filename':'myFavoriteFile.xlsm',
    * 'content':'UEsDBBQABgAIAAAAIQDpjWu8gAEAAKgGAAATAAgCW0NvbnRlbnR5DA...'
    * }
    * }
    *
    * @apiError (Error 404) Content404 Object not found
    * @apiErrorExample {json} Error-Response:
    * HTTP/1.1 404 Object not found
    *
    *@apiUse Exception
    */
  def export(message: JsValue, headers: Map[String, Any], module: String, user: String): String = {
    // A validation failure ends at once with a 400 JSON string. The other handled outcomes are
    // also returned as JSON strings rather than thrown: 404 when no station matches or the
    // extension is not accepted, and 500 when building the content fails inside the Try below.
    message.validate[ModelExportInput].fold(
      error => {
        logUtil.error(s"Error validate message for export with file model : \u00b0$error")
        Json.obj("error" -> 400).toString()
      },
      modelExportInput => {
        // A fresh map is created for each request. init runs only after both the station check and
        // the extension check pass, and before any builder writes to it.
        val m = new MapOfBookmarks
          getStationModelExport(modelExportInput) match {
            case Some(stationModelExport) => getExtension(modelExportInput) match {
              case Some(extension) => {
                m.init
                if (stationModelExport.stationType == StationTypeConstants.STATION_TYPE_PIEZOMETER) {
                  piezoBookmarkBuilder.getMarkers(m, stationModelExport)
                  // Looks up a qualitometer with the same code as the piezometer and fills a
                  // separate map m2 with its markers. A value is copied into m only where m is
                  // blank after trimming and m2 is not, so the piezometer's own values win.
                  // Example: with m holding K -> " " and m2 holding K -> "abc", m ends with K ->
                  // "abc"; if m already holds K -> "x", it stays "x".
                  for (qualitoFound <- qualitometerDao.get(stationModelExport.code).map(q => q : StationModelExport)) {
                    val m2 = new MapOfBookmarks
                    m2.init
                    qualitoBookmarkBuilder.getMarkers(m2, qualitoFound)
                    for (k <- m2.bookmarks.keys) {
                      if(m2.get(k).trim != "") {
                        if (m.get(k).trim == "")
                          m add(k, m2.get(k))
                      }
                    }
                  }
                }
                else if (stationModelExport.stationType == StationTypeConstants.STATION_TYPE_QUALITOMETER) {
                  qualitoBookmarkBuilder.getMarkers(m, stationModelExport)
                  // This is the mirror of the piezometer branch. The qualitometer's markers come
                  // first, and a piezometer with the same code only fills keys the qualitometer
                  // left blank.
                  for (piezoFound <- piezometerDao.find(stationModelExport.code).map(p => p : StationModelExport)) {
                    val m2 = new MapOfBookmarks
                    m2.init
                    piezoBookmarkBuilder.getMarkers(m2, piezoFound)
                    for (k <- m2.bookmarks.keys) {
                      if(m2.get(k).trim != "") {
                        if (m.get(k).trim == "")
                          m add(k, m2.get(k))
                      }
                    }
                  }
                }
                else if (stationModelExport.stationType == StationTypeConstants.STATION_TYPE_HYDROMETER)
                  // Hydrometric and pluviometric stations have no secondary station merged into
                  // their map.
                  hydroBookmarkBuilder.getMarkers(m, stationModelExport)
                else if (stationModelExport.stationType == StationTypeConstants.STATION_TYPE_PLUVIOMETER)
                  pluvioBookmarkBuilder.getMarkers(m, stationModelExport)

                // Only content generation is wrapped in Try. A None result is turned into an
                // exception, so both a builder crash and a missing result reach the Failure
                // branch, get logged, and become None, which the reply below maps to error 500.
                val encodedContent = {
                  Try {
                    getContentByExtension(modelExportInput, stationModelExport, extension, m, None, None) match {
                      // The raw document bytes are base64-encoded so they can travel inside the
                      // JSON string reply.
                      case Some(content) => new String(java.util.Base64.getEncoder.encode(content))
                      case _ => throw new Exception(s"Can't build content by extension for station with id : ${modelExportInput.stationId} and type : ${modelExportInput.stationType}")
                    }
                  } match {
                    case Success(res: String) =>
                      Some(res)
                    case Failure(err) => {
                      // The error is printed to standard error, then logged twice: once as a
                      // message and once as the full error.
                      err.printStackTrace()
                      logUtil.error(s"Error during model file generation : , error : ${err.getMessage}")
                      logUtil.printError(err)
                      None
                    }
                  }
                }

                // The reply's filename is the template name from the input, not resultFileName;
                // resultFileName only reaches the builders.
                encodedContent.map(content => Json.obj(
                  "file" -> Json.obj(
                    "filename" -> modelExportInput.filenameModelExport,
                    "content" -> content
                  )
                )).getOrElse(Json.obj("error" -> 500)).toString()
              }
              case _ => {
                logUtil.error(s"Extension not matching : ${modelExportInput.filenameModelExport} unable to export without .xlsm or .docx extensions")
                Json.obj("error" -> 404).toString()
              }
            }
            case _ => {
              logUtil.error(s"No station found for station with id : ${modelExportInput.stationId} and type : ${modelExportInput.stationType}")
              Json.obj("error" -> 404).toString()
            }
          }
      }
    )
  }

  /**
   * Runs the same station, extension and bookmark steps as export, but returns the raw document
   * bytes and passes startDate and endDate on to the builder, where export passes None for both.
   * Any non-fatal failure inside the Try, including a missing station or an unsupported extension,
   * is logged through printError and rethrown unchanged. Callers therefore handle exceptions
   * rather than JSON error codes.
   */
  def prepareExportFile(params: ExportStationModelFileParams, model: String, startDate: Option[DateTime], endDate: Option[DateTime]): Array[Byte] = {
    Try{
      // Converts the export params and model name into the same input type that export validates
      // from JSON.
      val modelExportInput = ModelExportInput.toModelExportInput(params, model)
      val m = new MapOfBookmarks

      getStationModelExport(modelExportInput) match {
        case Some(stationModelExport) => getExtension(modelExportInput) match {
          case Some(extension) => {
            m init

            if (stationModelExport.stationType == StationTypeConstants.STATION_TYPE_PIEZOMETER) {
              piezoBookmarkBuilder.getMarkers(m, stationModelExport)
              for(qualitoFound <- qualitometerDao.get(stationModelExport.code).map(q => q : StationModelExport)) {
                val m2 = new MapOfBookmarks
                m2.init
                qualitoBookmarkBuilder.getMarkers(m2, qualitoFound)
                for (k <- m2.bookmarks.keys){
                  if(m2.get(k).trim != "")
                    if (m.get(k).trim == "")
                      m add (k, m2.get(k))
                }
              }
            }
            else if (stationModelExport.stationType == StationTypeConstants.STATION_TYPE_QUALITOMETER) {
              qualitoBookmarkBuilder.getMarkers(m, stationModelExport)
              for (piezoFound <- piezometerDao.find(stationModelExport.code).map(p => p : StationModelExport)) {
                val m2 = new MapOfBookmarks
                m2.init
                piezoBookmarkBuilder.getMarkers(m2, piezoFound)
                for (k <- m2.bookmarks.keys){
                  if(m2.get(k).trim != "")
                    if (m.get(k).trim == "")
                      m add (k, m2.get(k))
                }
              }
            }
            else if (stationModelExport.stationType == StationTypeConstants.STATION_TYPE_HYDROMETER)
              hydroBookmarkBuilder.getMarkers(m, stationModelExport)
            else if(stationModelExport.stationType == StationTypeConstants.STATION_TYPE_PLUVIOMETER)
              pluvioBookmarkBuilder.getMarkers(m, stationModelExport)

            val content = getContentByExtension(modelExportInput, stationModelExport, extension, m, startDate, endDate)
            content match {
              case Some(content) => content
              case _ => throw new Exception(s"Can't build content by extension for station with id : ${modelExportInput.stationId} and type : ${modelExportInput.stationType}")
            }
          }
          case _ => throw new Exception(s"No station found for station with id : ${modelExportInput.stationId} and type : ${modelExportInput.stationType}")
        }
          case _ => throw new Exception(s"No station found for station with id : ${modelExportInput.stationId} and type : ${modelExportInput.stationType}")
      }
    } match {
        case Success(r: Array[Byte]) => r
        case Failure(e) =>
          logUtil.printError(e)
          throw e
      }
  }

  /**
   * Chooses the builder by extension: the Word extension goes to a new WordBuilder, and the three
   * Excel extensions go to the injected ExcelBuilder. Any other extension throws, so a returned
   * value is always Some.
   */
  def getContentByExtension(modelExportInput: ModelExportInput, stationModelExport: StationModelExport, extension: String, m: MapOfBookmarks, startDate: Option[DateTime], endDate: Option[DateTime]): Option[Array[Byte]] = {
    // Word files
    if ((ExtensionTypeConstants.EXTENSION_TYPE_WORD == extension)) {
      logUtil.debug("Start of Word Builder...")
      val wordBuilder = new WordBuilder
      logUtil.debug("End of Word Builder...")
      // When resultFileName is absent, the output name is the template name with its last
      // extension removed, followed by EXPORTED_POSTFIX. The regex splits only at the final dot,
      // so "a.b.docx" yields "a.b" followed by the postfix. The Word builder also receives the
      // station type and, in a second parameter list, the Play Environment.
      val result = wordBuilder.buildDocument(m, modelExportInput.filenameModelExport, modelExportInput.resultFileName.getOrElse(modelExportInput.filenameModelExport.split("\\.(?=[^\\.]+$)")(0) + ExtensionTypeConstants.EXPORTED_POSTFIX), stationModelExport.stationType)(environment)
      Some(result)
    } // Excel files
    else if (ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLS == extension
      || ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLSX == extension
      || ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLSM == extension) {
      logUtil.debug("Start of Excel Builder...")
      logUtil.debug("End of Excel Builder...")
      // Output names follow the same rule as for Word. In addition, the Excel builder receives the
      // station itself, the extension and the optional date range, which only prepareExportFile
      // fills.
      val result = excelBuilder.buildDocument(stationModelExport, m, modelExportInput.filenameModelExport, modelExportInput.resultFileName.getOrElse(modelExportInput.filenameModelExport.split("\\.(?=[^\\.]+$)")(0) + ExtensionTypeConstants.EXPORTED_POSTFIX), extension, startDate, endDate)
      Some(result)
    } else {
      throw new Exception(s"Extension not matching : ${modelExportInput.filenameModelExport} unable to export without .xlsm or .docx extensions")
    }
  }

  /**
   * Takes the text after the last dot of the template name and returns it only if it equals one of
   * the five accepted constants. Example: "model.v2.xlsm" gives "xlsm". A name without a dot
   * yields the whole name, which is returned only if it happens to equal one of the constants.
   */
  def getExtension(input: ModelExportInput) : Option[String] = {
    val extension = input.filenameModelExport.split("\\.").last
    if (ExtensionTypeConstants.EXTENSION_TYPE_WORD == extension
      || ExtensionTypeConstants.EXTENSION_TYPE_WORD_MODEL == extension
      || ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLS == extension
      || ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLSX == extension
      || ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLSM == extension)
      Some(extension)
    else
      None
  }

  def getStationModelExport(input: ModelExportInput) : Option[StationModelExport] = {
    if(StationTypeConstants.STATION_TYPE_PIEZOMETER == input.stationType) {
      piezometerDao.find(input.stationId.toInt) map (s => s: StationModelExport)
    }else if(StationTypeConstants.STATION_TYPE_QUALITOMETER == input.stationType) {
      qualitometerDao.get(input.stationId.toInt) map (s => s: StationModelExport)
    }else if(StationTypeConstants.STATION_TYPE_PLUVIOMETER == input.stationType) {
      pluviometerDao.get(input.stationId.toInt) map (s => s: StationModelExport)
    }else if(StationTypeConstants.STATION_TYPE_HYDROMETER == input.stationType) {
      hydrologicalStationDao.get(input.stationId.toDouble) map (s => s: StationModelExport)
    } else
      None
  }
}
