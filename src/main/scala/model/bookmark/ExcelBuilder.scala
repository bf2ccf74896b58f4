/*
 * Fills an Excel template for one station by replacing "#" bookmark cells with values or data
 * tables, and returns the finished workbook as bytes. buildDocument scans each sheet column by
 * column. It hands each bookmark to manageTabBookmark, which writes tables through
 * setMeasures/getMeasures or by querying analyses, indices and states directly, and returns how
 * many columns the table uses. When it returns 0, the bookmark's value is looked up in the
 * MapOfBookmarks instead. The injected DAOs are used only through these table builders, and each
 * call works on its own workbook.
 */
package model.bookmark

import java.io._
import javax.inject.Inject

import controllers.exportTmp.stationMeasures.ExportStationMeasuresController
import dao.itf.AnalysisExcelDao
import domain.modelExport.StationModelExport
import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.daeau.hydrometry.chronic.HydroChronicDao
import fr.belrabex.daeau.piezometry.itf.PiezometerMeasureDao
import fr.belrabex.daeau.pluviometry.itf.PluvioChronicDao
import fr.belrabex.daeau.quality.domain.input.SearchIndicesInput
import fr.belrabex.daeau.quality.itf.{IndicesDao, QualityStateDao}
import fr.belrabex.daeau.quality.model.Qualitometer
import fr.belrabex.daeau.referentials.parameter.itf.ParameterDao
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.belrabex.daeau.station.links.altimetrySystem.StationAltimetrySystemDao
import fr.belrabex.daeau.station.links.landmark.StationLandmarkDao
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils._
import org.apache.poi.ss.usermodel._
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import play.api.Environment
import util.ExportUtil.{exportMeasureHydro, exportMeasurePiezo, exportMeasurePluvio}
import util.{BelrabexCellStyle, ExcelBuilderUtil, ExportFileUtils}

import scala.util.Try
import scala.util.control.Breaks._

/**
 * The implicit constructor parameters are also in implicit scope for the calls inside the class.
 */
class ExcelBuilder @Inject() (implicit logUtil: LogUtil,
                              environment: Environment,
                              stationAltimetrySystemDao: StationAltimetrySystemDao,
                              stationLandmarkDao: StationLandmarkDao,
                              analysisExcelDao: AnalysisExcelDao,
                              pluvioChronicDao: PluvioChronicDao,
                              hydroChronicDao: HydroChronicDao,
                              piezometerMeasureDao: PiezometerMeasureDao,
                              qualityStateDao: QualityStateDao,
                              sandreCodeDao: SandreCodeDao,
                              indicesDao: IndicesDao,
                              parameterDao: ParameterDao,
                              exportStationMeasuresController: ExportStationMeasuresController,
                              sieauParametersDao: SieauParametersDao) {

  private val formatter: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/YYYY")
  private val formatterWithHour: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/YYYY hh:mm:ss")

  /**
   * Entries are matched as prefixes after "#", so "PLUVIO_" covers every "#PLUVIO_..." cell, but
   * for the implemented "#CHRONIQUE_ANNEE_NGF_DATE_TEXTE".
   */
  val notImplementedKeys = Seq(
    "PLUVIO_", "CHRONIQUE_ANNEE", "CHRONIQUE_ANNEE_NGF", "BATTEMENT_NGF", "CHRONIQUE_ANNEE_DATE_TEXTE",
    "HISTORIQUE_ANNEE_NGF", "HISTORIQUE_ANNEE_MAX_NGF", "HISTORIQUE_MOIS_NGF", "ANNEE", "MAX_CHRONIQUES",
    "MIN_CHRONIQUES", "DELTA_CHRONIQUES", "DATA_ANNEE", "MAX_DATA_", "MIN_DATA_", "DELTA_DATA_", "LISTE_OP", "RESULTAT",
    "MAX_ANALYSES", "MIN_ANALYSES", "DELTA_ANALYSES", "NB_ANALYSES", "ANNEE_DEBUT_ANALYSES", "ANNEE_FIN_ANALYSES"
  )

  /**
   * Returns an empty array when no template exists for the model and station type, or when
   * getResultFile gives None. Otherwise it returns the bytes of the filled workbook.
   */
  def buildDocument(stationModelExport: StationModelExport, mapOfBookmarks: MapOfBookmarks, model: String,
                    outputFilename: String, extension: String, startDate: Option[DateTime], endDate: Option[DateTime]): Array[Byte] = {
    // The template is chosen from both the model name and the station's type, so one model name
    // can resolve to different files per type.
    val modelFileOption = ExportFileUtils.getModelFile(model, stationModelExport.stationType)
    modelFileOption match {
      case Some(modelFile) =>
        var excelFile: InputStream = new FileInputStream(modelFile)
        var workbook: Workbook = WorkbookFactory.create(excelFile)

        // The Some value is not used; it only gates whether a temp copy is made.
        val outputOption = ExportFileUtils.getResultFile(outputFilename, "." + extension)
        outputOption match {
          case Some(_) =>
            val outputTmp = ExportFileUtils.createTmpFile(outputFilename, "." + extension)
            logUtil.info("Temporary file created : " + outputFilename)

            // The template is copied unchanged into the temp file, and the workbook is reopened
            // from that copy, so every edit below is applied to the copy rather than to the
            // template's stream.
            val fos: FileOutputStream = new FileOutputStream(outputTmp)
            workbook.write(fos)
            fos.close()
            excelFile.close()

            excelFile = new FileInputStream(outputTmp)
            workbook = WorkbookFactory.create(excelFile)

            // One shared style helper is passed to every cell writer so that all written cells
            // take styles from this workbook.
            val ACS = BelrabexCellStyle(workbook)
            val cellStyle = workbook.createCellStyle
            val createHelper = workbook.getCreationHelper
            // This date-time style is passed to manageTabBookmark along with the helper.
            cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("m/d/yy h:mm"))

            for (s <- 0 until workbook.getNumberOfSheets) {
              val currentSheet = workbook.getSheetAt(s)
              logUtil.debug("Current sheet : " + currentSheet.getSheetName)

              // Per-sheet scan state. Columns are visited in the outer loop and rows in the inner
              // one, and both indices reset for each sheet.
              var stopSheetTreatment = false
              var rowIndex = 0
              var colIndex = 0
              // Starts at 100, so columns 0 to 100 are always visited. It grows to the largest
              // getLastCellNum met in any row visited so far.
              var colMax = 100
              while (colIndex <= colMax && !stopSheetTreatment) {
                breakable{
                  // The breakable block only ends this inner row loop. After a table bookmark, the
                  // remaining rows of this column are not scanned, and scanning resumes in a later
                  // column.
                  while (rowIndex <= currentSheet.getLastRowNum() && !stopSheetTreatment) {
                    val currentRow = currentSheet.getRow(rowIndex)
                    if (currentRow != null) {
                      // getLastCellNum is one past the last cell index, so the scan may visit one
                      // empty column per row. getCell then returns null and that column is
                      // skipped.
                      colMax = if (colMax < currentRow.getLastCellNum()) currentRow.getLastCellNum() else colMax
                      val currentCell = currentRow.getCell(colIndex)

                      if (currentCell != null && currentCell.getCellType == CellType.STRING) {
                        val cellContent = currentCell.getStringCellValue()

                        if (cellContent.startsWith("#")) {
                          // "#STOP" is cleared and ends the whole sheet, including the columns to
                          // its right that are not yet visited.
                          if(cellContent.equals("#STOP")) {
                            currentCell.setCellValue("")
                            stopSheetTreatment = true
                          } else if(cellContent != "#CHRONIQUE_ANNEE_NGF_DATE_TEXTE" && notImplementedKeys.exists(key => cellContent.startsWith("#" + key))){
                            // A listed key is only stripped of its "#". For example,
                            // "#PLUVIO_TOTAL" becomes "PLUVIO_TOTAL" and no data is written.
                            currentCell.setCellValue(cellContent.drop(1))

                          } else {
                            // A non-zero result is the width of the table written from this cell.
                            // Every non-zero value returned (3, 5, 6 or 26) is above 1, so the
                            // value lookup below runs only for 0.
                            val tabCols = manageTabBookmark(currentCell, cellStyle, cellContent, stationModelExport, mapOfBookmarks, ACS, startDate, endDate)
                              if(tabCols > 1){

                                // Skips the columns the table covers. With tabCols 3 at column 2,
                                // the +1 after the break makes the next column scanned 5.
                                colIndex = colIndex + tabCols - 1
                                break
                              }else{
                              // The key is the cell text without "#". For example, "#NOM" looks up
                              // "NOM", and the Option result is written as a string.
                              var bookmark = cellContent.substring(1)
                              var value = mapOfBookmarks.get(bookmark)

                              ExcelBuilderUtil.makeCellValue(value, currentCell, ACS, Some("string"))
                            }
                          }
                        }
                      }
                    }
                    rowIndex = rowIndex + 1
                  }
                }
                // Reached after the row loop ends or after a break. The row is reset so the next
                // column starts at the top.
                rowIndex = 0
                colIndex = colIndex + 1
              }
            }
            // The workbook is written to memory before the temp file is deleted, so the result
            // does not depend on the file.
            val bos: ByteArrayOutputStream = new ByteArrayOutputStream()
            workbook.write(bos)
            bos.close()
            excelFile.close()
            logUtil.info("File deleting " + outputTmp)
            outputTmp.delete()
            bos.toByteArray
          case _ => Array()
        }
      // Same empty result as when the result file cannot be resolved.
      case _ => Array()
    }
  }

  // return x with x > 1 if you fill x-1 other cell
  // return 0 if you want to use standard option
  def manageTabBookmark(currentCell: Cell, cellStyle: CellStyle, cellContent: String,
                        s : StationModelExport, mapOfBookmarks: MapOfBookmarks,
                        ACS: BelrabexCellStyle, startDate: Option[DateTime], endDate: Option[DateTime]): Int = {
    // Station-type default for dataType, passed unchanged to the measure lookups. Unknown station
    // types get 0.
    val defaultType = StationTypeUtil.StationType(s.stationType) match {
      case StationTypeUtil.PIEZOMETRY => -1
      case StationTypeUtil.HYDROMETRY => 4
      case StationTypeUtil.PLUVIOMETRY => 1
      case _ => 0
    }

    // Rain stations sum their measures by default, and all other types take the maximum.
    val defaultGroup = StationTypeUtil.StationType(s.stationType) match {
      case StationTypeUtil.PLUVIOMETRY => "SUM"
      case _ => "MAX"
    }

    cellContent match {
      // The NGF variants pass displayCote 1, and the others pass 2. This is the only difference
      // between "#CHRONIQUES_NGF" and "#CHRONIQUES".
      case "#CHRONIQUES_NGF"              => setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some(defaultGroup), Some(1), startDate, endDate)
      case "#CHRONIQUE_ANNEE_NGF_DATE_TEXTE"              => setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some(defaultGroup), Some(1), startDate, endDate)
      case "#CHRONIQUES"                  => setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some(defaultGroup), Some(2), startDate, endDate)
      case "#CHRONIQUES_DATE_TEXTE"               => setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some(defaultGroup), Some(2), startDate, endDate)
      case "#CHRONIQUES_NGF_DATE_TEXTE"   => setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some(defaultGroup), Some(1), startDate, endDate)
      case "#TAB_MESURES"                 => setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some(defaultGroup), Some(2), startDate, endDate)
      // Exact names are matched before the startsWith cases. For example,
      // "#CHRONIQUE_STAT_Moyenne" uses AVERAGE here and never reaches the return-period mapping.
      // The statistic cases pass validOnly = true.
      case "#CHRONIQUE_STAT_Moyenne"      => setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some("AVERAGE"), Some(2), startDate, endDate, Some(true))
      case "#CHRONIQUE_ENVELOPPE_MINI"    => setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some("ENVELOPPE_MIN"), Some(2), startDate, endDate, Some(true))
      case "#CHRONIQUE_ENVELOPPE_MAXI"    => setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some("ENVELOPPE_MAX"), Some(2), startDate, endDate, Some(true))
      // The suffix is the data type. "#DATA_7" reads type 7 grouped by MAX, and a non-numeric
      // suffix throws NumberFormatException.
      case _ if cellContent.startsWith("#DATA_")    => setMeasures(currentCell, ACS, s.id.toInt, s.stationType, cellContent.replace("#DATA_", "").toInt,  Some("MAX"), Some(2), startDate, endDate)
      case _ if cellContent.startsWith("#CHRONIQUE_STAT_")            =>
        // Spaces in the normalized suffix become underscores before matching. For example, the
        // suffix "DECENNALE SECHE" maps to "PERIOD_10_S".
        val group = StringUtil.normalizeString(cellContent.replace("#CHRONIQUE_STAT_", "")).replace(" ", "_") match {
          case "TRIENNALE_HUMIDE" => "PERIOD_3_H"
          case "TRIENNALE_SECHE" => "PERIOD_3_S"
          case "QUINQUENNALE_HUMIDE" => "PERIOD_5_H"
          case "QUINQUENNALE_SECHE" => "PERIOD_5_S"
          case "DECENNALE_HUMIDE" => "PERIOD_10_H"
          case "DECENNALE_SECHE" => "PERIOD_10_S"
          case "VICENNALE_HUMIDE" => "PERIOD_20_H"
          case "VICENNALE_SECHE" => "PERIOD_20_S"
          case "CINQUANTENNALE_HUMIDE" => "PERIOD_50_H"
          case "CINQUANTENNALE_SECHE" => "PERIOD_50_S"
          case "80ENNALE_HUMIDE" => "PERIOD_80_H"
          case "80ENNALE_SECHE" => "PERIOD_80_S"
          case "CENTENNALE_HUMIDE" => "PERIOD_100_H"
          case "CENTENNALE_SECHE" => "PERIOD_100_S"
          // An unknown return period fails the whole export rather than leaving the cell as text.
          case _ => throw new Exception("Undefined periode de retour : " + StringUtil.normalizeString(cellContent.replace("#CHRONIQUE_STAT_", "")))
        }

        setMeasures(currentCell, ACS, s.id.toInt, s.stationType, defaultType, Some(group), Some(2), startDate, endDate, Some(true))
      case _ if cellContent.startsWith("#ANALYSES")      =>
        // For "#ANALYSES_START_2010_END_2015_1340,1350", the text after "_START_" is
        // "2010_END_2015_1340,1350", and its first 4 characters give 2010.
        val startYear = if (cellContent.contains("_START"))
          Some(Try(cellContent.split("_START_").last.take(4).toInt).toOption.getOrElse(throw new Exception("Unable to get start date on #ANALYSES bookmark")))
        else None
        // In the same example, the text after "_END_" is "2015_1340,1350", which gives 2015.
        val endYear = if (cellContent.contains("_END"))
          Some(Try(cellContent.split("_END_").last.take(4).toInt).toOption.getOrElse(throw new Exception("Unable to get start date on #ANALYSES bookmark")))
        else None
        // skips the START and END years, then keeps the comma separated parameter codes
        def getParameters(rest: List[String]): Option[Seq[String]] = rest match {
          case Nil => None
          case "START" :: _ :: tail => getParameters(tail)
          case "END" :: _ :: tail => getParameters(tail)
          case params :: Nil => Some(params.split(",").toSeq)
        }
        // The tokens START, 2010, END, 2015 and "1340,1350" reduce to Some(Seq("1340", "1350")). A
        // bare "#ANALYSES" gives None. Any other token shape, such as two trailing tokens, throws
        // a MatchError.
        val parameters: Option[Seq[String]] = getParameters(cellContent.split("_").drop(1).toList)
        // Years become 1 January at start of day for the start, and 31 December (1 January of the
        // next year minus one day) passed through setMaxDay for the end.
        val data = exportStationMeasuresController.getQualityAnalysisExport(s.id.toInt, s.code, s.name.getOrElse(""),
          startYear.map(new DateTime().withYear(_).withDayOfYear(1).withTimeAtStartOfDay()),
          endYear.map(y => fr.belrabex.utils.DateUtil.setMaxDay(new DateTime().withYear(y + 1).withDayOfYear(1).minusDays(1))),
          parameters)
        ExcelBuilderUtil.setDataBookmarkInExcel(currentCell, data, ACS)
        // The analysis table is reported as 26 columns wide.
        26
      case _ if cellContent.startsWith("#INDICE")      =>
        // "#INDICE" requests every index. "#INDICE_A,B" requests codes A and B, and the positive
        // split limit keeps trailing empty entries.
        val indices_codes =
          if(cellContent == "#INDICE") None
          else Some(cellContent.replace("#INDICE_", "").split(",", 1000).toSeq)

        // The search is restricted to this one station, wrapped as a Qualitometer with an empty
        // second argument.
        val indices = indicesDao.searchIndices(
          new SearchIndicesInput(dashboardSiteZone = Seq(), dashboardZoneCodeSelected = "toto", dashboardDateStart = None, nbMeasurementsSite = None, indexList = None,
            indexSelected = None, indexComboList = None, indexComboSelected = None, measurementStatusArray = None, measurementQualificationArray = None, indexesCode = indices_codes)
          , Seq(new Qualitometer(s.id, "")))

        // All parameters are loaded once so that each row's name is a lookup in memory. A code
        // with no match leaves the name empty.
        val allParameters = parameterDao.getAllLight()

        val header = Seq("Date", "Indice", "Statut", "Qualification", "Code Sandre", "Nom indice").map(h => ExportedData(Some(h)))
        val data = header +: indices.map(
          indice =>
            Seq[ExportedData](
              ExportedData(indice.startDate.map(_.toString("dd/MM/YYYY"))),
              ExportedData(indice.result.map(_.toString)),
              ExportedData(indice.status),
              ExportedData(indice.qualification),
              ExportedData(indice.parameter),
              ExportedData(indice.parameter.flatMap(p => allParameters.find(_.code == p).map(_.name)))
            )
        )
        ExcelBuilderUtil.setDataBookmarkInExcel(currentCell, data, ACS)
        // Six columns: the header plus six values per index row.
        6
      case _ if cellContent.startsWith("#ETAT")      =>
        val states = qualityStateDao.getQualitometerStates(s.id)
        val codes = sandreCodeDao.getSandreList("ETATS.VALEURS")
        // "#ETAT" keeps every state. "#ETAT_1,3" keeps only the states whose stateId is 1 or 3.
        val filteredStates = if(cellContent == "#ETAT") states
        else {
          // Only the whole suffix is trimmed, so "#ETAT_1, 3" fails on " 3" and throws the
          // exception below.
          val wanteds:Array[Int]  = Try(cellContent
            .replace("#ETAT_","").trim
            .split(",", 1000)
            .map(_.toInt))
            .toOption.getOrElse(throw new Exception("Code Etat is not integer."))
          states.filter(s => wanteds.contains(s.stateId))
        }
        val header = Seq("Date", "Etat", "Classe", "Indice", "Commentaire").map(h => ExportedData(Some(h)))
        val data = header +: filteredStates.map(
          state =>
            Seq[ExportedData](
              ExportedData(state.startDate.map(_.toString("dd/MM/YYYY"))),
              ExportedData(state.stateName),
              ExportedData(state.value.map(v => ReferentialUtil.getSandreLabel("ETATS.VALEURS", v.toLong, codes))),
              ExportedData(state.value.map(_.toInt.toString)),
              ExportedData(state.comment)
            )
        )
        ExcelBuilderUtil.setDataBookmarkInExcel(currentCell, data, ACS)
        // Five columns, matching the five headers.
        5
      // 0 tells buildDocument to fall back to the bookmark map.
      case _ => 0
    }
  }

  /**
   * Returns one Seq per exported row, built by the type's measure utility and its export mapper.
   * Unknown station types yield no rows.
   */
  def getMeasures(stationId: Int, stationType : String, dataType: Int = -1, group: Option[String] = None, displayCote: Option[Int] = None,
                  startDate: Option[DateTime] = None, endDate: Option[DateTime] = None, validOnly: Option[Boolean] = None): Seq[Seq[ExportedData]] = {

    StationTypeUtil.StationType(stationType) match {
      case StationTypeUtil.PIEZOMETRY =>
        // Only the first landmark entry for the station is used. Without one, both the landmark
        // and the ground altitude are None.
        val (landmark, groundAlti) = stationLandmarkDao.getChartLandmarks(Seq(stationId)).headOption.map(l => (l.lastlandmark, l.groundRefAlti)).getOrElse((None, None))
        PiezometryUtils.getPiezoMeasures(stationId, dataType, startDate, endDate, validOnly, group, displayCote, landmark, groundAlti)(piezometerMeasureDao,
          sieauParametersDao).map(exportMeasurePiezo)
      case StationTypeUtil.HYDROMETRY =>
        HydrometryUtils.getHydroMeasures(stationId, dataType, startDate, endDate, validOnly, group)(hydroChronicDao, sieauParametersDao)
          .map(exportMeasureHydro)
      case StationTypeUtil.PLUVIOMETRY =>
        PluviometryUtils.getPluvioMeasures(stationId, dataType, startDate, endDate, validOnly, group)(pluvioChronicDao, sieauParametersDao)
          .map(exportMeasurePluvio)
      case _ =>
        Seq()
    }
  }

  /**
   * Fetches the measures and writes them as a table anchored at currentCell.
   */
  def setMeasures(currentCell: Cell, ACS : BelrabexCellStyle, stationId: Int, stationType : String, dataType: Int = -1,
                  group: Option[String] = None, displayCote: Option[Int] = None, startDate: Option[DateTime] = None,
                  endDate: Option[DateTime] = None, validOnly: Option[Boolean] = None): Int = {

    val data = getMeasures(stationId, stationType, dataType, group, displayCote, startDate, endDate, validOnly)
    ExcelBuilderUtil.setDataBookmarkInExcel(currentCell, data, ACS)
    // Measure tables are always reported as 3 columns wide, whatever the data holds.
    3
  }

}
