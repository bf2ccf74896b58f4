/*
 * Builds research export files from a water-quality analysis search. exportResearch validates a
 * JSON message into ModelResearchExportInput and gathers several row sets: threshold details,
 * selected parameters, stations, and analysis rows under a fixed header. buildResearchDocument
 * copies a model workbook and fills each sheet whose trimmed name is a known bookmark (#RESULTATS,
 * #INDICES, #ETATS, #STATIONS, #SELECTION, #SEUILS) from the get* helpers. The bytes go to the
 * temporary export directory, and JSON returns the path relative to UPLOAD_DIRECTORY.
 * exportCsvResearchFull skips the model and writes the same analysis rows as CSV through
 * XLSorCSVExportController.
 */
package controllers.fileExport.researchExport

import java.io._
import javax.inject.Inject

import constants.{ExtensionTypeConstants, StationTypeConstants}
import controllers.fileExport.XLSorCSVExportController
import dao.itf.AnalysisDao
import domain.modelExport.ModelResearchExportInput
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.daeau.quality.domain.input.SearchIndicesInput
import fr.belrabex.daeau.quality.itf.{IndicesDao, QualityStateDao, QualitometerDao}
import fr.belrabex.daeau.quality.model.Qualitometer
import fr.belrabex.daeau.quality.threshold.{ParameterThreshold, ThresholdDao}
import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.referentials.city.model.CityLight
import fr.belrabex.daeau.referentials.contributor.itf.ContributorsDao
import fr.belrabex.daeau.referentials.fraction.itf.FractionDao
import fr.belrabex.daeau.referentials.parameter.itf.ParameterDao
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.belrabex.daeau.referentials.support.itf.SupportDao
import fr.belrabex.daeau.referentials.unit.itf.UnitDao
import fr.belrabex.daeau.referentials.watermass.itf.WatermassDao
import fr.belrabex.daeau.referentials.watershed.itf.WatershedDao
import fr.belrabex.daeau.station.links.watermass.StationWatermassDao
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.{AlgoUtil, DateUtil, FileUtil, ReferentialUtil, StationTypeUtil}
import model.bookmark.ExcelBuilder
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.{Workbook, Sheet => POISheet}
import org.apache.poi.xssf.streaming.SXSSFWorkbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.joda.time.DateTime
import play.api.Environment
import play.api.libs.json.{JsValue, Json}
import util.{ExcelBuilderUtil, ExportFileUtils}

import scala.util.{Failure, Success, Try}

/**
 * Every constructor parameter is implicit, so the injected Environment also fills
 * buildResearchDocument's implicit parameter list when exportResearch calls it.
 */
class ResearchExportController @Inject() (implicit logUtil: LogUtil, contributorsDao: ContributorsDao,
                                          unitDao: UnitDao, parameterDao: ParameterDao, supportDao: SupportDao,
                                          fractionDao: FractionDao, excelBuilder: ExcelBuilder, thresholdDao: ThresholdDao,
                                          analysisDao: AnalysisDao, watershedDao: WatershedDao, sandreCodeDao: SandreCodeDao,
                                          qualitometerDao: QualitometerDao, cityDao: CityDao, environment: Environment,
                                          stationWatermassDao : StationWatermassDao, indicesDao: IndicesDao,
                                          qualityStateDao: QualityStateDao, watermassDao: WatermassDao, xLSorCSVExportController: XLSorCSVExportController) {
  /**
    * Export data from search AnalysisInput
    * @param message datas to export (header, data, filename)
    * @param headers headers of initial request
    * @param module module name
    * @param user user's login
    * @return json with the target path of the written file, or an error code
    */
  def exportResearch(message : JsValue, headers : Map[String,Any], module:String, user:String) : String = {
    // The left branch handles a message that does not match ModelResearchExportInput and answers
    // error 400. The right branch does the whole export.
    message.validate[ModelResearchExportInput].fold(
      error => {
        logUtil.error(s"Error validate message for export with file model : °$error")
        println(error)
        Json.obj("error" -> 400).toString()
      },
      exportData => {
        // Any exception raised while gathering data, building the workbook or writing the file is
        // turned into error 500 by the catch below.
        try {
          logUtil.info("Model validation")
          // The extension is the text after the model file name's last dot, so "model.xlsx" gives
          // ".xlsx". A name without a dot becomes the whole extension, so "model" gives ".model".
          val ext: String = "." + exportData.filenameModelExport.split('.').last

          // GET THRESHOLD
          val threshold: Seq[Seq[ExportedData]] = if(exportData.researchCriterias.threshold.isDefined) {
              // The threshold is known to be defined here, so map and getOrElse only unwrap it.
              // Its code drives both the parameter thresholds and the #SEUILS rows.
              val parameterThresholds: Seq[ParameterThreshold] = exportData.researchCriterias.threshold.map(t => thresholdDao.findParameterThresholds(t)).getOrElse(Seq())
              getThresholdDetails(exportData.researchCriterias.threshold.get, parameterThresholds)
          } else
            Seq()

          // GET PARAMTERS SELECTION
          val selectedParamsDetails: Seq[Seq[ExportedData]] = {
            val selection = exportData.researchCriterias.selectionResults.getOrElse(Seq())
            // With no selected parameters, the #SELECTION sheet gets no rows, not even a header.
            if (selection.nonEmpty) {
             getParameterFromSelection(selection)
            } else
              Seq()
          }

          // GET REFERENTIELS
          val qualitometers: Seq[Qualitometer] = qualitometerDao.getAll(exportData.researchCriterias.stations.map(_.toDouble))
          // Parameters and cities are keyed by code so that getIndices and getQualitometersInfos
          // can look up names by map access.
          val parameters = AlgoUtil.makeMapCode(parameterDao.getAllLight())(p => p.code)
          val cities = AlgoUtil.makeMapCode(cityDao.getAllLight())(c => c.code)

          logUtil.info("Quality researching")
          val headerRow : Seq[ExportedData] = Seq("codebss", "commune", "nom", "dateprlv", "lieuprlv",
            "labo", "dateAnalyse", "codeparametre", "nomParametre", "resultat", "codeUnite", "nomUnite", "support",
            "nomSupport", "codeFraction", "nomFraction", "codeRemarque", "remarque", "conformite", "statut",
            "qualification", "producteur", "preleveur","codelieu", "hydroecoregion", "bassinVersant", "x", "y",
            "projection", "ld", "lq", "ldDefaut", "lqDefaut", "departement").map(h => ExportedData(Some(h)))

          // The header row is prepended so that the first row of #RESULTATS holds the 34 column
          // names, followed by one row per exported analysis.
          val formatResult: Seq[Seq[ExportedData]] =  headerRow +: analysisDao.exportAnalysisCSV(exportData.researchCriterias)
          logUtil.info("Formatting research results")
          logUtil.info("Building excel document")

          // GET INDICES, STATES AND BUILD EXCEL DOCUMENT
          val result : Array[Byte] =
            // An empty array comes back when the model file is missing or the result name is
            // rejected, and in that case an empty file is written below.
            buildResearchDocument(exportData, formatResult, qualitometers, cities, selectedParamsDetails, threshold,
              parameters, exportData.researchCriterias)

            // resultFileName must be present here. If it is absent, get throws and the catch
            // answers 500.
            val exportFileName = exportData.resultFileName.get + ext
            // The file is kept only when the name has no directory part. For "a/b.xlsx" the Option
            // is empty, so file.get below throws and the answer is 500.
            val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName, exportFileName).filter(_ => isPlainFileName(exportFileName))
            // Clean the previous export files of the temporary directory
            FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq("rm *.csv *.xls *.xlsx *.xlsm"), logUtil)

            // The cleanup command has already run, so earlier csv, xls, xlsx and xlsm exports in
            // the temporary directory are gone before this file is written.
            val targetPath = file.get.getAbsolutePath
            // The whole document is held in memory and written in one call. Closing the stream
            // flushes the buffer to disk.
            val bos = new BufferedOutputStream(new FileOutputStream(file.get))
            bos.write(result)
            bos.close()

          // The client gets a path relative to the upload directory. sys.env throws if
          // UPLOAD_DIRECTORY is unset, which also ends in error 500.
          Json.obj("targetPath" -> targetPath.replace(sys.env("UPLOAD_DIRECTORY"), "")).toString()
        } catch {
          case e: Exception =>
            logUtil.printError(e)
            e.printStackTrace()
            Json.obj("error" -> 500).toString()
        }
      }
    )
  }

  /**
    * Add analysis, stations, indices, states and threshold data in the excel file base on bookmarks
    * @param exportData datas to export (header, data, filename)
    * @param searchAnalysisResult result of search analysis
    * @param qualitometers qualitometers referential getted from each analysis station
    * @param cities cities referential getted from each analysis station
    * @param selection selected parameters details
    * @param threshold threshold details of the parameters
    * @param parameters parameters referential getted from each analysis result
    * @param criterias qualitometers criterias
    * @return content of the built document, empty if no model file or result file is found
    */
  def buildResearchDocument(exportData: ModelResearchExportInput, searchAnalysisResult : Seq[Seq[ExportedData]], qualitometers: Seq[Qualitometer],
                            cities: Map[String, CityLight], selection : Seq[Seq[ExportedData]], threshold: Seq[Seq[ExportedData]],
                            parameters: Map[String, fr.belrabex.daeau.referentials.parameter.domain.ParameterLight],
                            criterias: fr.belrabex.daeau.quality.domain.input.SearchAnalysisInput)(implicit environment: Environment) : Array[Byte] = {
      // The extension is derived exactly as in exportResearch, so the temporary copy keeps the
      // model's format suffix.
      val ext: String = "." + exportData.filenameModelExport.split('.').last
      // The model is looked up under the qualitometer research station type. When it is not found,
      // the None branch returns an empty document.
      val modelFile : Option[File] = ExportFileUtils.getModelFile(exportData.filenameModelExport, StationTypeConstants.STATION_TYPE_QUALITOMETER_RESEARCH)

      modelFile match {
        case Some(modelFile) =>
          // getWorkbook reads the model as xlsx first and falls back to xls. It returns the open
          // stream so that it can be closed once the copy is written.
          val (workbook : Workbook, excelFile : FileInputStream) = getWorkbook(modelFile)

          // Without a result name, the model name minus its last extension is used, so
          // "model.xlsx" becomes "model" plus EXPORTED_POSTFIX.
          val resultFileName = exportData.resultFileName.getOrElse(exportData.filenameModelExport.split("\\.(?=[^\\.]+$)")(0) + ExtensionTypeConstants.EXPORTED_POSTFIX)
          // Both conditions must hold: the name must have no directory part, and the result file
          // must resolve. Otherwise no document is built.
          if(isPlainFileName(resultFileName + ext) && ExportFileUtils.getResultFile(resultFileName, ext).isDefined) {
            // Create tmp file and replace datas with data stream of source file
            val outputTmp: File = ExportFileUtils.createTmpFile(resultFileName, ext)
            logUtil.info("Temporary file created : " + resultFileName)
            val fos = new FileOutputStream(outputTmp)

            // The model is saved unchanged to the temporary file, so the filling below works on a
            // copy and never on the model itself.
            workbook.write(fos)
            fos.close()
            excelFile.close()
            logUtil.info("Starting bookmarks replacement")

            // Create excel document with a temp file
            val excelFile2 = new FileInputStream(outputTmp)
            // The copy is reopened in xlsx format and wrapped in a streaming SXSSFWorkbook. Rows
            // written through it are flushed in a window, which keeps large result sets out of
            // memory.
            val workbook2 = new XSSFWorkbook(excelFile2)
            val writeWorkbook = new SXSSFWorkbook(workbook2)

            // Create date format
            val cellStyle = writeWorkbook.createCellStyle()
            val createHelper = writeWorkbook.getCreationHelper
            cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy h:mm"))

            // Sheets are read from workbook2, while fillWorksheet writes through writeWorkbook,
            // which wraps that same workbook.
            val sheetIterator = workbook2.iterator
            // Search bookmark in all sheet
            while(sheetIterator.hasNext) {
              val currentSheet: POISheet = sheetIterator.next
              val currentSheetName = currentSheet.getSheetName.trim
              logUtil.info("Current sheet : " + currentSheetName)

              // Names are compared after trimming, so a sheet named "#ETATS " still matches.
              // Sheets with any other name are left as they are in the model.
              currentSheet.getSheetName.trim match {
                case "#RESULTATS" =>
                  // GET ANALYSIS AND WRITE IN EXCEL
                  ExcelBuilderUtil.fillWorksheet(searchAnalysisResult, currentSheet, writeWorkbook, logUtil, autosizing = false)
                  logUtil.info("Ending result sheet creation")

                case "#INDICES" =>
                  // GET INDICES AND WRITE IN EXCEL
                  ExcelBuilderUtil.fillWorksheet(getIndices(criterias, qualitometers, parameters), currentSheet, writeWorkbook, logUtil)
                  logUtil.info("Ending indice sheet creation")

                case "#ETATS" =>
                  // GET STATES AND WRITE IN EXCEL
                  ExcelBuilderUtil.fillWorksheet(getStates(criterias, qualitometers), currentSheet, writeWorkbook, logUtil)
                  logUtil.info("Ending states sheet creation")

                case "#STATIONS" =>
                  // GET QUALITOMETER AND WRITE IN EXCEL
                  ExcelBuilderUtil.fillWorksheet(getQualitometersInfos(qualitometers, cities), currentSheet, writeWorkbook, logUtil)
                  logUtil.info("Ending stations sheet creation")

                case "#SELECTION" =>
                  ExcelBuilderUtil.fillWorksheet(selection, currentSheet, writeWorkbook, logUtil)
                  logUtil.info("Ending selection sheet creation")

                case "#SEUILS" =>
                  // GET THRESHOLD AND WRITE IN EXCEL
                  ExcelBuilderUtil.fillWorksheet(threshold, currentSheet, writeWorkbook, logUtil)
                  logUtil.info("Ending threshold sheet creation")

                case _ =>
              }
            }

            logUtil.info("Ending bookmarks replacement")

            // Write all data in excel file
            val bos:ByteArrayOutputStream = new ByteArrayOutputStream()
            logUtil.info("Begin write file")
            // Writing the streaming workbook serialises every sheet, including sheets the
            // bookmarks did not touch.
            writeWorkbook.write(bos)
            logUtil.info("End write file")
            bos.close()
            excelFile2.close()

            logUtil.info("Deleting temp file")

            logUtil.info("File deleting " + outputTmp)
            logUtil.info("Deleting temp file")

            // The caller writes these bytes to the final file.
            bos.toByteArray
          } else
            Array[Byte]()
        case None => return Array[Byte]()
      }
  }

  /**
    * Get excel workbook with input file
    * @param file file to get workbook
    * @return the workbook (xlsx, else xls) and the stream it was read from
    */
  def getWorkbook(file: File): (Workbook, FileInputStream) = {
    // The xlsx attempt gets its own stream. A failed parse may have consumed part of it, so the
    // xls attempt opens a new one.
    val fis: FileInputStream = new FileInputStream(file)
    Try(new XSSFWorkbook(fis)) match {
      case Success(wb) => (wb, fis)

      case Failure(e1) =>
        val fis2: FileInputStream = new FileInputStream(file)
        Try(new HSSFWorkbook(fis2)) match {
          case Success(wb) => (wb, fis2)

          // Both parse errors are logged before the xls error is rethrown. In exportResearch that
          // becomes error 500.
          case Failure(e2) =>
            logUtil.printError(e1)
            logUtil.printError(e2)
            throw e2
        }
    }
  }

  /**
    * Method to get indicies for research input
    * @param criterias criterias of analysis research
    * @param qualitos qualitometers linked to research
    * @param parameters parameters linked to research
    * @return header row followed by one row per indice
    */
  def getIndices(criterias : fr.belrabex.daeau.quality.domain.input.SearchAnalysisInput, qualitos: Seq[Qualitometer], parameters: Map[String, fr.belrabex.daeau.referentials.parameter.domain.ParameterLight]) : Seq[Seq[ExportedData]] = {
    // Only the period, parameter, unit, method, producer, status, qualification and selection
    // criteria carry over from the search. Support is forced to None, and the given qualitometers
    // limit the stations.
    val indices = indicesDao.searchIndices(SearchIndicesInput(Seq(), "", criterias.parameter, support = None, unit = criterias.unit, method = criterias.method,
      producer = criterias.producer, status = criterias.status, qualification = criterias.qualification, startDate = criterias.startDate,
      endDate = criterias.endDate, selectionResults = criterias.selectionResults), qualitos
    ) sortWith {(a, b) =>
      // Sorting is by station id, then start date, then result, with a missing date counted as 0
      // ms and a missing result as 0.0. For example, an undated indice comes before a dated one at
      // the same station.
      if(a.stationId.equals(b.stationId))
        if(a.startDate.map(date => date.getMillis).getOrElse(0L).equals(b.startDate.map(date => date.getMillis).getOrElse(0L)))
          a.result.getOrElse(0.0) < b.result.getOrElse(0.0)
        else
          a.startDate.map(date => date.getMillis).getOrElse(0L) < b.startDate.map(date => date.getMillis).getOrElse(0L)
      else
        a.stationId < b.stationId
    }

    // The header has 8 columns. The station code is tagged "string" so it is written as text. The
    // parameter name comes from the referential map and stays empty for an unknown code.
    Seq("Code station", "Nom station", "Date", "Indice", "Statut", "Qualification", "Code Sandre", "Nom indice").map(h => ExportedData(Some(h))) +:
      indices.map(indice =>
        Seq(
          ExportedData(Some(indice.stationCode), None, Some("string")),
          ExportedData(indice.stationName),
          ExportedData(indice.startDate.map(dateD =>dateD.toString("dd/MM/YYYY"))),
          ExportedData(indice.result.map(_.toString)),
          ExportedData(indice.status),
          ExportedData(indice.qualification),
          ExportedData(indice.parameter),
          ExportedData(indice.parameter.flatMap(p => parameters.get(p).map(_.name)))
        )
      )
  }

  /**
    * Method to get states for research input
    * @param criterias criterias of analysis research
    * @param qualitos qualitometers linked to research
    * @return header row followed by one row per state
    */
  def getStates(criterias : fr.belrabex.daeau.quality.domain.input.SearchAnalysisInput, qualitos: Seq[Qualitometer]) : Seq[Seq[ExportedData]] = {
    // The Sandre value list is loaded once and reused to label every state's value.
    val codes = sandreCodeDao.getSandreList("ETATS.VALEURS")
    // States are searched by the criteria's date range and by the codes of the exported stations.
    // The rows are then sorted by station, date and value, like the indices.
    val states = qualityStateDao.searchStates(
      fr.belrabex.daeau.quality.domain.input.SearchStateInput(
        criterias.startDate,
        criterias.endDate,
        "",
        qualitos.map(_.code)
      )
    ) sortWith {(a, b) =>
      if(a.qualitometer.equals(b.qualitometer))
        if(a.startDate.map(date => date.getMillis).getOrElse(0L).equals(b.startDate.map(date => date.getMillis).getOrElse(0L)))
          a.value.getOrElse(0.0) < b.value.getOrElse(0.0)
        else
          a.startDate.map(date => date.getMillis).getOrElse(0L) < b.startDate.map(date => date.getMillis).getOrElse(0L)
      else
        a.qualitometer < b.qualitometer
    }
    Seq("Code station", "Nom station", "Date", "Etat", "Classe", "Indice", "Commentaire").map(h => ExportedData(Some(h))) +:
      states.map{state =>
        // Each state's qualitometer is matched against station ids. Without a match, the code and
        // name cells stay empty.
        val qualito = qualitos.find(q => q.id.equals(state.qualitometer))
        Seq(
          ExportedData(qualito.map(_.code), None, Some("string")),
          ExportedData(qualito.flatMap(q => q.name)),
          ExportedData(state.startDate.map(d => d.toString("dd/MM/YYYY"))),
          ExportedData(state.stateName),
          ExportedData(state.value.map(v => ReferentialUtil.getSandreLabel("ETATS.VALEURS", v.toLong, codes))),
          ExportedData(state.value.map(_.toInt.toString)),
          ExportedData(state.comment)
        )
      }
  }

  /**
    * Get station linked to research input criterias
    * @param qualitometers qualitometers to export
    * @param cities cities referential getted from each analysis station
    * @return header row followed by one row per station
    */
  def getQualitometersInfos(qualitometers: Seq[Qualitometer], cities: Map[String, CityLight]) : Seq[Seq[ExportedData]] = {
    // Watermass links, watersheds and watermasses are loaded once and then looked up for each
    // station.
    val watermassLinks = stationWatermassDao.getAll(StationTypeUtil.QUALITY)
    val watersheds = AlgoUtil.makeMapId(watershedDao.getAll())(p => p.id.toInt)
    val watermasses = AlgoUtil.makeMapCode(watermassDao.getAllLight())(p => p.id)

    val riverFr = sandreCodeDao.getSandreList("QUALITOMETRES.TYPE_FR.RIVIERE")
    val planFr = sandreCodeDao.getSandreList("QUALITOMETRES.TYPE_FR.PLAN")

    val headers = Seq("Code station", "Nom station", "Code commune", "Commune", "Riviere", "Bassin versant", "Code masse eau", "Masse eau", "TypeFR").map(h => ExportedData(Some(h)))

    val stationsInfos : Seq[Seq[ExportedData]] = qualitometers.map{station =>
      // Only the first watermass link for the station is used. With none, both watermass cells are
      // empty strings.
      val watermass = watermassLinks.find(_.idStation.equals(station.id))

      // Type 1 labels frType from the river list, and any other non-zero type uses the plan list.
      // Type 0, a missing type or a missing frType gives no label. For example, type 2 with frType
      // 3 takes the plan label for 3.
      val frType : Option[String] = station.frType match {
        case Some(f) =>
          if(station.qualitometerType.map(_.toInt).getOrElse(0).equals(1)) {
            Some(ReferentialUtil.getSandreLabel("QUALITOMETRES.TYPE_FR.RIVIERE", f.toLong, riverFr))
          }
          else if(!station.qualitometerType.map(_.toInt).getOrElse(0).equals(0))
            Some(ReferentialUtil.getSandreLabel("QUALITOMETRES.TYPE_FR.PLAN", f.toLong, planFr))
          else None
        case None => None
      }

      // Missing values become empty strings rather than None. Code columns are tagged "string" so
      // their text is kept as written.
      Seq(
        ExportedData(Some(station.code), None, Some("string")),
        ExportedData(Some(station.name.getOrElse(""))),
        ExportedData(Some(station.townCode.getOrElse("")), None, Some("string")),
        ExportedData(Some(station.townCode.flatMap(code => cities.get(code)).flatMap(city => city.name).getOrElse(""))),
        ExportedData(Some(station.river.getOrElse(""))),
        ExportedData(Some(station.watershed.flatMap(w => watersheds.get(w.toInt)).flatMap(_.name).getOrElse(""))),
        ExportedData(Some(watermass.map(_.watermassCode).getOrElse("")), None, Some("string")),
        ExportedData(Some(watermass.flatMap(w => watermasses.get(w.watermassCode)).flatMap(_.name).getOrElse(""))),
        ExportedData(Some(frType.getOrElse("")))
      )
    }
    Seq(headers) ++ stationsInfos
  }

  /**
    * Method to get information for threshold parameters
    * @param thresholdCode code of threshold
    * @param parameterThresholds parameterThreshold linked to threshold
    * @return header row followed by one row per parameter threshold, empty if the threshold is unknown
    */
  def getThresholdDetails(thresholdCode : Int, parameterThresholds : Seq[ParameterThreshold]) : Seq[Seq[ExportedData]] = {
    // An unknown threshold code gives no rows at all, so #SEUILS stays as it is in the model.
    val threshold = thresholdDao.get(thresholdCode)
    if(threshold.isDefined){
      val headers : Seq[ExportedData] = Seq("Libelle seuil", "Code parametre", "Parametre", "Valeur1", "Valeur2", "Valeur3", "Valeur4", "Code unite", "Unite")
        .map(h => ExportedData(Some(h)))

      val data = parameterThresholds.map { p =>
        val unitName = {
          // The unit symbol and the parameter name are fetched with one DAO call each per row. A
          // missing unit or parameter gives an empty string.
          val unit = unitDao.getUnit(p.unit.getOrElse(""))
          unit match {
            case Some(u) => u.symbol.getOrElse("")
            case None => ""
          }
        }
        val paramName = {

          parameterDao.get(p.parameterCode.getOrElse("")) match {
            case Some(param) => param.name
            case None => ""
          }
        }
        // Every row repeats the threshold's name. A missing threshold value becomes "".
        Seq(
          ExportedData(Some(threshold.get.name)),
          ExportedData(p.parameterCode),
          ExportedData(Some(paramName)),
          ExportedData(Some(p.threshold1.getOrElse("").toString)),
          ExportedData(Some(p.threshold2.getOrElse("").toString)),
          ExportedData(Some(p.threshold3.getOrElse("").toString)),
          ExportedData(Some(p.threshold4.getOrElse("").toString)),
          ExportedData(p.unit),
          ExportedData(Some(unitName))
        )
      }

      Seq(headers) ++ data
    }else
      Seq()
  }

  /**
    * Method to get information for selectionParameters
    * @param selectedParams list of parameters
    * @return header row followed by one row per parameter
    */
  def getParameterFromSelection(selectedParams : Seq[String]) : Seq[Seq[ExportedData]] = {
    val headers : Seq[ExportedData] = Seq(ExportedData(Some("Code paramètre")), ExportedData(Some("Libelle")))

    // Every selected code gets a row, in the given order. An unknown code keeps an empty label.
    val data = selectedParams.map { param =>
      val paramLabel = {
        parameterDao.get(param) match {
          case Some(p) => Some(p.name)
          case None => None
        }
      }
      Seq(ExportedData(Some(param)), ExportedData(paramLabel))
    }
    Seq(headers) ++ data
  }

  /**
    * Quality full export without bookmark, written as a csv file
    * @param message datas to export (header, data and filename)
    * @param headers header conf
    * @param module module name
    * @param user user login
    * @return json with the target path of the written file, or an error code
    */
  def exportCsvResearchFull(message : JsValue, headers : Map[String,Any], module:String, user:String) = {
    message.validate[ModelResearchExportInput].fold(
      error => {
        logUtil.error(s"Error validating type or ids from message : °$error")

        Json.obj("error" -> 400).toString()
      },
      exportData => {
        val extension = "csv"
        // ".csv" is always appended and then a doubled suffix is collapsed, so "res.csv" and "res"
        // both give "res.csv". Without a name, "export_search_full.csv" is used.
        val fileName : String = (exportData.resultFileName.getOrElse("export_search_full") + ".csv").replace(".csv.csv", ".csv")
        // A file left under the same name is deleted first. Names with a directory part are never
        // looked up.
        val previousFile = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName, fileName).filter(_ => isPlainFileName(fileName))
        if(previousFile.isDefined)
          previousFile.get.delete()
        // BUILD EXPORT
        val headerRow : Seq[ExportedData] = Seq("codebss", "commune", "nom", "dateprlv", "lieuprlv",
          "labo", "dateAnalyse", "codeparametre", "nomParametre", "resultat", "codeUnite", "nomUnite", "support",
          "nomSupport", "codeFraction", "nomFraction", "codeRemarque", "remarque", "conformite", "statut",
          "qualification", "producteur", "preleveur","codelieu", "hydroecoregion", "bassinVersant", "x", "y",
          "projection", "ld", "lq", "ldDefaut", "lqDefaut", "departement").map(h => ExportedData(Some(h)))
        println("Launch export : " + DateUtil.getDateWithHour(new DateTime()))

        // Unlike exportResearch, this path has no catch, so a failing query or write propagates to
        // the caller.
        val searchResult : Seq[Seq[ExportedData]] = analysisDao.exportAnalysisCSV(exportData.researchCriterias)
        println("transform to byte : " + DateUtil.getDateWithHour(new DateTime()))

        // The header row is prepended, and the "csv" extension selects the CSV encoding in
        // exportFile, which returns the file content as bytes.
        val result = xLSorCSVExportController.exportFile(extension,  headerRow +: searchResult)

        println("Write file : " + DateUtil.getDateWithHour(new DateTime()))

        val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName, fileName).filter(_ => isPlainFileName(fileName))

        // file.get throws if the name was rejected by isPlainFileName or the file cannot be
        // resolved.
        val targetPath = file.get.getAbsolutePath
        val bos = new BufferedOutputStream(new FileOutputStream(file.get))
        bos.write(result)
        bos.close()
        println("return result : " + DateUtil.getDateWithHour(new DateTime()))
        // The returned path is made relative by removing UPLOAD_DIRECTORY, as in exportResearch.
        Json.obj("targetPath" -> targetPath.replace(sys.env("UPLOAD_DIRECTORY"), "")).toString()
      }
    )
  }

  /**
   * The name is accepted only when it is its own last path element and is not "." or "..". For
   * example, "a.csv" passes, while "../a.csv" fails because its last element is "a.csv".
   */
  private def isPlainFileName(name: String): Boolean = {
    val fileName = new File(name).getName
    fileName == name && fileName != "." && fileName != ".."
  }
}
