/*
 * Serves export requests that arrive as RPC messages, each handled by a function of (message,
 * headers, module, user) that returns a JSON string. initRPC2 maps each routing key to its
 * handler, whether defined here or in an injected controller. The local handlers turn JSON rows
 * into CSV or XLSX bytes, write several such files into a folder of the temporary export directory
 * and zip it with shell commands, zip files found in the upload directory, or pass validated ids
 * to the edition, DAO and other export controllers. File replies carry Base64 content, and errors
 * are returned as {"error": code} rather than thrown.
 */
package controllers

import java.io._
import java.util.Base64

import controllers.fileExport.researchExport.ResearchExportController
import javax.inject.{Inject, Singleton}
import coclickeau.controller.{ReferencialController, TerritoryController}
import coclickeau.utils.ParameterComparison
import controllers.fileExport.{AEPExportController, JasperStationExportController, ModelFileExportController, XLSorCSVExportController}
import dao.itf.InstallationDao
import domain.{Unit => _, _}
import domain.edition.agri.EditionDeclaration._
import domain.edition.installation.InstallationFull
import domain.modelExport.ModelExportInput
import edilabo.controller.ExportEDILABOController
import edilabo.domain.EDILABOParamPlanning
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.rabbitmq.api.{RPC2, RoutingStore}
import fr.belrabex.rabbitmq.api.constant.ExportRouting
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.{CommonReadUtil, FileUtil}
import model.{ExportClass, ExportZipClass}
import oasis.controller.OasisExportController
import oasis.model.{OasisExportInput, OasisExportsInput}
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.xssf.streaming.SXSSFWorkbook
import play.api.Configuration
import play.api.libs.json.Reads._
import play.api.libs.json._
import play.api.libs.functional.syntax._
import _root_.util.{BelrabexCellStyle, ExcelBuilderUtil, ExportFileUtils, StringUtil}

import scala.collection.parallel.ForkJoinTaskSupport
import scala.concurrent.forkjoin.ForkJoinPool
import scala.util.{Failure, Success, Try}

/**
 * One instance holds all the injected controllers; the RPC2 parent uses the tuple from initRPC2 to
 * decide which handler receives each message.
 */
@Singleton
class ExportController @Inject()(implicit logUtil:LogUtil, modelFileExportController :ModelFileExportController,
           aepExportController: AEPExportController, editionController: EditionController,
           oasisExportController: OasisExportController, exportEDILABOController: ExportEDILABOController,
           referencialController: ReferencialController, territoryController: coclickeau.controller.TerritoryController,
           exportModelController: ExportModelController, xLSorCSVExportController: XLSorCSVExportController,
           exportAgriController: ExportAgriController, installationDao: InstallationDao,
           researchExportController: ResearchExportController, jasperStationExportController: JasperStationExportController, configuration: Configuration) extends RPC2 {

  /**
   * Expects "data", an array of rows where each row is an array of cell objects holding a "value",
   * and "type". It returns a file object whose content is the Base64 of the generated bytes.
   */
  def export(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    Try{
      val data = (message \ "data").as[JsArray]
      val exportType  = (message \ "type").as[String]
      exportType match {
        case "csv" => val result = csvExport(data)
          Json.obj("file" -> Json.obj(
            "filename" -> "export_data.csv",
            "extension" -> "csv",
            "content" -> new String(Base64.getEncoder.encode(result)))).toString()
        case "xlsx" => val result = xlsExport(data)
          Json.obj("file" -> Json.obj(
            "filename" -> "export_data.xlsx",
            "extension" -> "xlsx",
            "content" -> new String(Base64.getEncoder.encode(result)))).toString()
        // xlsm goes through the same workbook builder as xlsx, and the reply is labelled
        // export_data.xlsx with extension xlsx.
        case "xlsm" => val result = xlsExport(data)
          Json.obj("file" -> Json.obj(
            "filename" -> "export_data.xlsx",
            "extension" -> "xlsx",
            "content" -> new String(Base64.getEncoder.encode(result)))).toString()
        // An unknown type is logged and answered with error 400 without throwing.
        case _ => logUtil.error("No Export Type to export job :\n")
          Json.obj("error" -> 400).toString()
      }
    } match {
      case Success(res) => res
      // The Try covers both the .as lookups, which throw when "data" or "type" is missing or of
      // the wrong type, and any exception from the builders, so every failure here becomes error
      // 400.
      case Failure(err) =>
        logUtil.printError(err)
        logUtil.error("Error validate Json to get search parameters :\n" + err.toString)
        Json.obj("error" -> 400).toString()
    }
  }

  /**
   * The input is a pair of (entries, folder name). The filter turns a folder name that does not
   * resolve inside the temporary export directory into a JsError, which the error branch answers
   * with 400.
   */
  def exportZip(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    // the zip's folder is kept inside the temporary export directory
    message.validate(ExportZipClass.defaultReads).filter(JsError("error.path.outside"))(input =>
      ExportFileUtils.resolveInDirectory(ExportFileUtils.getTmpExportDirectoryName(), input._2).isDefined).fold(
      error => {
        logUtil.error("Bad request : " + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      input => {
        val (result, name) = input
        // The folder must exist before the parallel writes, because getFile places each file
        // inside it; the name is quoted so spaces or shell characters stay one argument.
        val dirCMD = "mkdir " + shellQuote(name)
        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName(), Seq(dirCMD), logUtil)
        // files are written in parallel, at most 5 at a time
        val concurrentData = result.par
        // A dedicated ForkJoinPool of 5 threads limits how many entries are exported at the same
        // time.
        concurrentData.tasksupport = new ForkJoinTaskSupport(new ForkJoinPool(5))
        val exportData = concurrentData.map(r => Try{
          // The Option.get calls throw when an entry lacks data, type or filename; the Try turns
          // that into "error" for that entry alone, and the other files are still written.
          // distinct drops duplicate rows before export.
          val data = Json.toJson(r.data.get.distinct).as[JsArray]
          val exportType = r.exportType.get
          val filename = r.filename.get
          exportType match {
            case "csv" =>
              val result = csvExport(data)
              // If getFile returns None, file.get throws inside the Try and the entry is reported
              // as "error".
              val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName() + "/" + name, filename + ".csv")
              val bos = new BufferedOutputStream(new FileOutputStream(file.get))
              bos.write(result)
              // Closing the buffered stream flushes the remaining bytes to disk before the folder
              // is zipped.
              bos.close()
              filename + ".csv"

            case "xlsx" =>
              val result = xlsExport(data)
              val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName() + "/" + name, filename + ".xlsx")
              val bos = new BufferedOutputStream(new FileOutputStream(file.get))
              bos.write(result)
              bos.close()
              filename + ".xlsx"

            // Unlike export, an xlsm entry keeps the .xlsm extension on disk even though its bytes
            // come from xlsExport.
            case "xlsm" =>
              val result = xlsExport(data)
              val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName() + "/" + name, filename + ".xlsm")
              val bos = new BufferedOutputStream(new FileOutputStream(file.get))
              bos.write(result)
              bos.close()
              filename + ".xlsm"

            case _ => logUtil.error("No Export Type to export job :\n")
            "error"
          }
        } match {
          // The per-entry names or "error" markers are collected in exportData, but the reply
          // below only uses the folder name.
          case Success(res) => res
          case Failure(err) =>
            logUtil.printError(err)
            logUtil.error("Error validate Json to get search parameters :\n" + err.toString)
            "error"
        })
        // map on the parallel collection returns only after every entry is finished, so the zip
        // sees all written files. rm then removes the folder, which leaves only name.zip in the
        // temporary export directory.
        val zipCMD = "zip -r " + shellQuote(name + ".zip") + " " + shellQuote(name)
        val rmCMD = "rm -r " + shellQuote(name)
        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName(), Seq(zipCMD, rmCMD), logUtil)
        // Only the zip name is returned; the archive itself stays on disk in the temporary export
        // directory.
        Json.obj("name" -> (name + ".zip")).toString()
      }
    )
  }

  /**
   * The input is (file paths, zip name); the filter requires zip name + ".zip" to resolve inside
   * the temporary export directory, otherwise the reply is error 400.
   */
  def exportZIPJobFiles(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    // the zip is kept inside the temporary export directory
    message.validate(ExportZipClass.zipJobFilesRead).filter(JsError("error.path.outside"))(input =>
      ExportFileUtils.resolveInDirectory(ExportFileUtils.getTmpExportDirectoryName(), input._2 + ".zip").isDefined).fold(
      error => {
        logUtil.error("Error validate Json to get zip of job files :\n" + JsError.toJson(error).toString())
        Json.obj("error" -> 400).toString()
      },
      result => {
        val (filesPath, zipName) = result
        // Check if files exists, inside the upload directory
        val runCmdPath = FileUtil.toPath(sys.env.getOrElse("UPLOAD_DIRECTORY", ""))
        // Each path is checked against the upload directory. An existing file is kept as given,
        // otherwise an existing ".DONE" sibling is used with the upload directory prefixed,
        // otherwise "" marks it missing. Example: "job1/out.csv" absent but "job1/out.csv.DONE"
        // present gives runCmdPath + "job1/out.csv.DONE".
        val filesPathChecked = filesPath.map(f => {
          if(ExportFileUtils.resolveInDirectory(runCmdPath, f).exists(_.exists()))
            f
          else if(ExportFileUtils.resolveInDirectory(runCmdPath, f + ".DONE").exists(_.exists()))
            runCmdPath + f + ".DONE"
          else
            ""
        })

        // Missing files are dropped; when none remain the reply is 404 and no zip is created.
        val filesPathCheckedFiltered = filesPathChecked.filter(f => !f.isEmpty)
        if(filesPathCheckedFiltered.isEmpty){
          Json.obj("error" -> 404).toString() // File(s) not found
        }
        else {
          // Create .ZIP file of requested job's files
          val filesPathString = filesPathCheckedFiltered.map(shellQuote).mkString(" ")
          val tmpExportDirectory = FileUtil.toPath(ExportFileUtils.getTmpExportDirectoryName())
          // The zip path is built by appending zipName + ".zip" to the string returned by toPath
          // for the temporary export directory.
          val tmpZipFilePath = tmpExportDirectory + zipName + ".zip"
          val zipCMD = "zip " + shellQuote(tmpZipFilePath) + " " + filesPathString
          // The command runs from the upload directory so that the relative paths kept above
          // resolve against it.
          FileUtil.runCMDInScript(runCmdPath, Seq(zipCMD), logUtil)

          // Read .ZIP file created to send it to Export
          val result = FileUtil.readFileToByteArray(tmpZipFilePath)
          val rmCMD = "rm -f " + shellQuote(tmpZipFilePath)
          FileUtil.runCMDInScript(runCmdPath, Seq(rmCMD), logUtil)

          Json.obj("file" -> Json.obj(
            "filename" -> (zipName + ".zip"),
            "extension" -> "zip",
            "content" -> new String(Base64.getEncoder.encode(result)))).toString()
        }
      }
    )
  }

  /**
   * Wraps the argument in single quotes and replaces each embedded quote with '\'' (close, escaped
   * quote, reopen). Example: it's becomes 'it'\''s', which the shell reads back as the single word
   * it's.
   */
  private def shellQuote(arg: String): String =
    "'" + arg.replace("'", "'\\''") + "'"

  /**
   * Each row becomes one line, with cells joined by ";" and lines ended by System.lineSeparator. A
   * missing, non-string, blank or "[object Object]" value becomes " ", other values are trimmed,
   * and CR or LF is replaced by a space so a cell never breaks a line. Example: " a " and "[object
   * Object]" reach csvCell as "a" and " ".
   */
  def csvExport(values: JsArray) : Array[Byte] = {
    val content = new StringBuffer()
    var rowIndex: Int = 0
    for( jsonRow <- values.value){
      val row = new StringBuffer("")
      for(jsonElem <- jsonRow.as[JsArray].value){
        val value = StringUtil.csvCell((jsonElem \ "value").asOpt[String].map(value => if(value == "[object Object]") "" else value.trim).filter(!_.isEmpty).getOrElse(" ").replace("\n", " ").replace("\r", " "))
          // The separator goes only before cells after the first one, which is detected by the row
          // buffer still being empty.
          if(row.length != 0){
            row.append(";" + value)
          } else {
            row.append(value)
          }
      }
      content.append(row)
      content.append(System.lineSeparator())
      rowIndex = rowIndex +1
    }
    // getBytes encodes with the platform default charset.
    content.toString.getBytes()
  }

  /**
   * Builds a single sheet named "Export" in a streaming workbook. The first JSON row is written as
   * styled header cells, and later rows are passed to makeCellValue. Column widths are set at the
   * end from the longest value seen in each column.
   */
  def xlsExport(values: JsArray) : Array[Byte] ={
    val byteOut: ByteArrayOutputStream = new ByteArrayOutputStream()
    val workbook: SXSSFWorkbook = new SXSSFWorkbook()
    try {
      val ACS: BelrabexCellStyle = new BelrabexCellStyle(workbook)
      val worksheet = workbook.createSheet("Export")

      var nbCols = 0
      var rowIndex: Int = 0
      // Holds the largest size recorded per column index; setSize only ever raises a stored value.
      val colSize = collection.mutable.HashMap[Int, Int]()
      def setSize(size: Int, col: Int): Unit = {
        if(colSize.getOrElse(col, 0) < size)
          colSize.update(col, size)
      }
      for( jsonRow <- values.value){
        val row = worksheet.createRow(rowIndex)
        var colIndex: Int = 0
        for(jsonElem <- jsonRow.as[JsArray].value){
          val value:String = (jsonElem \ "value").asOpt[String].getOrElse("")
          val cell: Cell = row.createCell(colIndex)
          if (rowIndex == 0) {
            // Header text counts double in the width estimate, so a "Name" header records 8 for
            // its column.
            setSize(value.length * 2, colIndex)
            cell.setCellStyle(ExcelBuilderUtil.setHeaderStyleCell(workbook))
            ExcelBuilderUtil.setCellValue("string", value, cell)
            cell.setCellType(ExcelBuilderUtil.setHeaderTypeCell())
            // nbCols counts the header cells only, and the width loop below runs over indexes 0
            // through nbCols.
            nbCols += 1
          } else {
            setSize(value.length, colIndex)
            // Body cells pass the optional cellType, format and color fields of the cell object,
            // each None when absent.
            ExcelBuilderUtil.makeCellValue(value, cell, ACS, (jsonElem \ "cellType").asOpt[String], (jsonElem \ "format").asOpt[String], (jsonElem \ "color").asOpt[String])
          }
          colIndex = colIndex+1
        }
        rowIndex = rowIndex+1
      }

      // auto size columns
      var j = 0
      while(j <= nbCols) {
        if(!worksheet.isColumnBroken(j)) {
          // Width is the recorded size × 300 in POI's 1/256-character units, with a size of 1 for
          // columns never recorded. Example: the "Name" header gives 8 × 300 = 2400, while a
          // 300-character value gives 90000 and is capped at 65280.
          val newSize = colSize.getOrElse(j, 1) * 300
          worksheet.setColumnHidden(j, false)
          worksheet.setColumnWidth(j, if(newSize<65280) newSize else 65280)
        }

        j += 1
      }
      workbook.write(byteOut)
      byteOut.close()
      byteOut.toByteArray
    } finally workbook.dispose()
  }

  /**
   * Returns a JSON array with the names of the plain files (subdirectories excluded) in
   * MODELS_DIRECTORY. It returns [] when the variable is unset or does not name an existing
   * directory.
   */
  def getModelFiles(message: JsValue, headers : Map[String, Any], module : String, user: String ): String = {
    val modelsDirectory = System.getenv("MODELS_DIRECTORY")

    if (modelsDirectory != null) {
      val file:File = new File(modelsDirectory)

      if (file.exists && file.isDirectory) {
        Json.toJson(file.listFiles.filter(_.isFile).map(_.getName).toList).toString()
      } else {
        Json.toJson(Seq.empty[String]).toString()
      }
    } else {
      Json.toJson(Seq.empty[String]).toString()
    }
  }

  def getEmptyDeclarationEdition(message: JsValue, headers : Map[String, Any], module : String, user: String ): String = {
    // A valid id is passed to createEmptyDeclaration with None, and the returned path is sent back
    // as targetPath.
    message.validate(CommonReadUtil.idReads).fold(
      error => {
        logUtil.error("Error validate id : " + "°" + error)
        Json.obj("error" -> 400).toString()
      },
      validate => {
        Json.obj("targetPath"-> editionController.createEmptyDeclaration(validate, None)).toString()
      }
    )
  }

  def getSyntheseEdition(message: JsValue, headers : Map[String, Any], module : String, user: String): String = {
    message.validate(CommonReadUtil.idReads).fold(
      error => {
        logUtil.error("Error validate id : " + "°" + error)
        Json.obj("error" -> 400).toString()
               },
      validate => {
        // createSynthese returns both the target path and the edition, and the edition is
        // serialised next to the path.
        val (targetpath, edition ) = editionController.createSynthese( validate, None)
        Json.obj("targetPath" -> targetpath, "edition" -> Json.toJson(edition) ).toString()
      }
    )
  }

  /**
   * Both idExploitation (Long) and year (Int) are required; if either is missing,
   * getNotificationEdition replies with 400.
   */
  val idExploitationAndYearReads = (
      (JsPath \ "idExploitation").read[Long] and
        (JsPath \ "year").read[Int]
      ).tupled

  def getNotificationEdition( message: JsValue, headers : Map[String, Any], module : String, user: String ): String = {
    message.validate(idExploitationAndYearReads).fold(
      error => {
        logUtil.error("Error validate id : " + "°" + error)
        Json.obj("error" -> 400).toString()
      },
      params => {
        val (idExploitation, year) = params
        val (targetPath, json) = editionController.createNotifEdition(idExploitation, year, None)
        Json.obj("targetPath" -> targetPath, "json" -> json).toString()
      }
    )
  }

  def getInstallationEdition(message: JsValue, headers : Map[String, Any], module : String, user: String ): String = {
    message.validate(editionController.installationVisitCampaignReads).fold(
      error => {
        logUtil.error("Error validate campaign code, installation id or visitId : " + "°" + error)
        Json.obj("error" -> 400).toString()
      },
      reads => {
        // The user taken from the message shadows the method parameter of the same name, and that
        // message value is the one passed to createInstallationEdition.
        val (campaignCode, idInstallation, user) = reads
        val (edition, path) = editionController.createInstallationEdition(campaignCode, idInstallation, user)
        Json.obj("targetPath" -> path, "edition" -> Json.toJson(edition)).toString()
      }
    )
  }

  /**
   * Reads the export type and the list of installation ids that exportInstallationsFull needs.
   */
  val typeAndIdsReads = (
    (JsPath \ "type").read[String] and
    (JsPath \ "ids").read[Seq[Int]]
  ).tupled

  /**
   * Exports the full data of the given installations as a csv or xlsx file
   */
  def exportInstallationsFull(message: JsValue, headers : Map[String, Any],
                              module : String, user: String ): String = {
    message.validate(typeAndIdsReads).fold(
      error => {
        logUtil.error("Error validating type or ids from message : " + "°" + error)
        Json.obj("error" -> 400).toString()
      },
      reads => {
        val (exportType, ids) = reads
        // xlsm is labelled xlsx. Any other type throws here, inside the success branch, so it is
        // not turned into an error reply by this method.
        val extension = exportType match {
          case "csv" => "csv"
          case "xlsx" => "xlsx"
          case "xlsm" => "xlsx"
          case _ => throw new Exception("Unkwnown Export Type")
        }
        val dataCells = installationDao.getInstallationsDataFull(ids)
        val header = InstallationFull.getHeaders()
          .map(h => ExportedData(Some(h)))
        // The header row built from InstallationFull.getHeaders is prepended so that it comes out
        // as the first line or row.
        val dataWithHeader = dataCells.+:(header)
        val result = xLSorCSVExportController.exportFile(exportType, dataWithHeader)
        Json.obj("file" -> Json.obj(
          "filename" -> s"export_installations_full.$extension",
          "extension" -> extension,
          "content" -> new String(Base64.getEncoder.encode(result)))).toString()
      }
    )
  }

  /**
   * Get ExportStepBasins
   * @param message hold idStep
   */
  def getStepBasins(message: JsValue, headers : Map[String, Any], module : String, user: String ): String = {
    message.validate(CommonReadUtil.idReads).fold(
      error => {
        logUtil.error("Error validate id step : " + "°" + error)
        Json.obj("error" -> 400).toString()
      },
      id => {
        // The step basins for the validated id are serialised straight to JSON.
        Json.toJson(installationDao.getStepBasins(id)).toString()
      }
    )
  }

  /**
   * Returns the configuration, the routing key and the exchange this RPC listens on, plus a list
   * of (handler, routing key, optional class of a reads or input type, options). Adding a handler
   * means adding a tuple with a new ExportRouting key; every entry here passes None for the
   * options.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[fr.belrabex.rabbitmq.api.AquaparcOptions])]) = (configuration, ExportRouting.EXPORT_MODEL_FILE_RPC, RoutingStore.RPC_EXCHANGE, Seq(

        (aepExportController.export, ExportRouting.EXPORT_AEP_FILE, Some(ModelExportInput.getClass), None),
        (modelFileExportController.export, ExportRouting.EXPORT_MODEL_FILE,  Some(ModelExportInput.getClass), None),
        (researchExportController.exportResearch, ExportRouting.EXPORT_MODEL_FILE_RESEARCH,  Some(ModelExportInput.getClass), None),
        (this.export, ExportRouting.EXPORT_DATA, Some(ExportClass.defaultReads.getClass), None),
        (jasperStationExportController.exportStationJasper, ExportRouting.EXPORT_STATION_MODEL_JASPER,  Some(ExportClass.defaultReads.getClass), None),
        (this.exportZip, ExportRouting.EXPORT_ZIP_DATA, Some(ExportZipClass.defaultReads.getClass), None),
        (this.exportZIPJobFiles, ExportRouting.EXPORT_ZIP_JOB_FILES, Some(ExportZipClass.zipJobFilesRead.getClass), None),
        (this.getModelFiles, ExportRouting.GET_ALL_MODELS_IN_ENVIRONMENT, None, None),
        (exportModelController.getModelFilesByType, ExportRouting.GET_TYPE_MODELS_IN_ENVIRONMENT,Some(exportModelController.stationTypeReads.getClass), None),
        (exportModelController.generateModelPdf, ExportRouting.EXPORT_MODEL_PDF, Some(GenerateModelPdf.getClass), None),
        (this.getEmptyDeclarationEdition, ExportRouting.EXPORT_DECLARATION_EDITION_RPC,Some(CommonReadUtil.idReads.getClass), None),
        (this.getSyntheseEdition, ExportRouting.EXPORT_DECLARATION_EDITION_FULL_RPC, Some(CommonReadUtil.idReads.getClass), None),
        (this.getInstallationEdition, ExportRouting.EXPORT_INSTALLATION_EDITION_RPC, Some(editionController.idAndTypeReads.getClass), None),
        (exportEDILABOController.exportPlanning, ExportRouting.EXPORT_PLANNING_EDILABO, Some(EDILABOParamPlanning.getClass), None),
        (referencialController.exportCulturesExcel, ExportRouting.CULTURE_EXPORT, None, None),
        (referencialController.exportDrivingModesExcel, ExportRouting.MODE_CONDUITE_EXPORT, None, None),
        (referencialController.exportZonesExcel, ExportRouting.ZONE_EXPORT, None, None),
        (referencialController.exportIndicatorsExcel, ExportRouting.INDICATEURS_EXPORT, None, None),
        (referencialController.exportRotationRulesExcel, ExportRouting.REGLES_ROTATION_EXPORT, None, None),
        (territoryController.exportScenarioResultExcel, ExportRouting.SCENARIOS_EXPORT_RESULT, Some(CommonReadUtil.idReads.getClass), None),
        (territoryController.exportScenariosComparison, ExportRouting.SCENARIOS_EXPORT_COMPARISON, Some(ParameterComparison.reads.getClass), None),
        (oasisExportController.exportOasis, ExportRouting.EXPORT_SURVEY_OASIS, Some(OasisExportInput.getClass), None),
        (oasisExportController.exportDeclarationsOasis, ExportRouting.EXPORT_DECLARATIONS_OASIS, Some(OasisExportsInput.getClass), None),
        (editionController.getEmptyDeclarationEditionJson, ExportRouting.EXPORT_DECLARATION_EDITION_JSON_RPC,Some(CommonReadUtil.idReads.getClass), None),
        (editionController.getFullDeclarationEditionJson, ExportRouting.EXPORT_DECLARATION_EDITION_FULL_JSON_RPC,Some(CommonReadUtil.idReads.getClass), None),
        (editionController.exportZipEditions, ExportRouting.EXPORT_MULTIPLE_EDITIONS,Some(editionController.idsAndTypeRead.getClass), None),
        (this.exportInstallationsFull, ExportRouting.EXPORT_INSTALLATIONS_FULL,Some(ExportClass.defaultReads.getClass), None),
        (this.getStepBasins, ExportRouting.EXPORT_STEP_BASINS,Some(CommonReadUtil.idReads.getClass), None),
        (this.researchExportController.exportCsvResearchFull, ExportRouting.EXPORT_CSV_RESEARCH_FULL,Some(ExportClass.defaultReads.getClass), None),

        (this.getNotificationEdition, ExportRouting.EXPORT_AGRI_SURVEY_NOTIFICATION_VOLUMES, Some(ExportClass.defaultReads.getClass), None),
        (exportAgriController.getExportAgencySurvey, ExportRouting.EXPORT_AGENCY_SURVEY_ALL_READ,Some(exportAgriController.idAndType.getClass), None),
        (exportAgriController.getExportSurveyUsagesReal, ExportRouting.EXPORT_AGRI_SURVEY_USAGES_REAL,Some(exportAgriController.idAndType.getClass), None),
        (exportAgriController.getExportSurveyNoUses, ExportRouting.EXPORT_AGRI_SURVEY_NO_USES,Some(exportAgriController.idAndType.getClass), None),
        (exportAgriController.getExploitationsServices, ExportRouting.EXPORT_AGRI_EXPLOITATIONS_SERVICES,Some(ServicesParameter.getClass), None),
        (exportAgriController.exportContactsSurvey, ExportRouting.EXPORT_AGRI_SURVEY_CONTACTS,Some(exportAgriController.surveyAndIds.getClass), None),
        (exportAgriController.exportConsosSurvey, ExportRouting.EXPORT_AGRI_SURVEY_CONSOS,Some(exportAgriController.idAndType.getClass), None),
        (exportAgriController.exportConsosAllSurvey, ExportRouting.EXPORT_AGRI_SURVEY_CONSOS_ALL,Some(exportAgriController.idAndType.getClass), None),
        (exportAgriController.exportConsosExploitations, ExportRouting.EXPORT_AGRI_EXPLOITATIONS_CONSOS,Some(exportAgriController.exploitationsAndType.getClass), None)
  ))
}
