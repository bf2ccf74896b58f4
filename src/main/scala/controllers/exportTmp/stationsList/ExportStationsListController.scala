/*
 * Turns the JSON parameters stored on an export job into a station list file written to the
 * temporary export directory. exportStationsList reads the parameters with readExportStationsList
 * and rejects empty selections and file names that resolve outside that directory, using
 * isInExportDirectory. It then groups stations by type and loads each group from its type's DAO,
 * building one seven-cell row per station. A header row is prepended, the rows are rendered as
 * csv, xlsx or xlsm by the injected export controller and written to disk. Each outcome is
 * recorded in the job log, and failures are rethrown as exceptions.
 */
package controllers.exportTmp.stationsList

import java.io.{BufferedOutputStream, File, FileOutputStream}

import controllers.fileExport.XLSorCSVExportController
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.belrabex.daeau.hydrometry.chronic.HydroChronicDao
import fr.belrabex.daeau.hydrometry.itf.HydrologicalStationDao
import fr.belrabex.daeau.job.model.JobState
import fr.belrabex.daeau.piezometry.itf.{PiezometerDaeau, PiezometerMeasureDao}
import fr.belrabex.daeau.pluviometry.itf.{PluvioChronicDao, PluviometerDao}
import fr.belrabex.daeau.quality.itf.QualitometerDao
import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.station.model.StationLight
import fr.belrabex.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.belrabex.utils.AlgoUtil.makeMapCode
import fr.belrabex.utils.StationTypeUtil.{HYDROMETRY, PIEZOMETRY, PLUVIOMETRY, QUALITY}
import javax.inject.Inject
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsPath, Json, Reads}
import util.ExportFileUtils

class ExportStationsListController @Inject()(implicit logUtil: LogUtil,
                                              xLSorCSVExportController: XLSorCSVExportController,
                                              exportTmpDao: ExportTmpDao, piezometerMeasureDao: PiezometerMeasureDao,
                                              pluvioChronicDao: PluvioChronicDao, hydroChronicDao: HydroChronicDao,
                                              qualitometerDao: QualitometerDao, piezometerDaeau: PiezometerDaeau,
                                              hydrologicalStationDao: HydrologicalStationDao,
                                              pluviometerDao: PluviometerDao, cityDao: CityDao) {

  /**
   * Expects a JSON object with an exportStations array, a fileName and a fileType, returned as a
   * triple in that order; a missing or mistyped field makes validation fail and lands in the error
   * branch below.
   */
  val readExportStationsList: Reads[(Seq[StationLight], String, String)] = (
    (JsPath \ "exportStations").read[Seq[StationLight]] and
      (JsPath \ "fileName").read[String] and
      (JsPath \ "fileType").read[String]
    ).tupled

  /**
   * Canonical files resolve ".." segments and symlinks before comparing. Path.startsWith matches
   * whole name elements, so a sibling directory "exports2" does not pass for "exports". The final
   * check also rejects a name such as "." that resolves to the directory itself. Example:
   * "../x.csv" resolves to the parent directory, so startsWith is false and the name is rejected.
   */
  private def isInExportDirectory(name: String): Boolean = {
    val directory = new File(s"${ExportFileUtils.getTmpExportDirectoryName}").getCanonicalFile
    val target = new File(directory, name).getCanonicalFile
    target.toPath.startsWith(directory.toPath) && target != directory
  }

  def exportStationsList(exportTmp: ExportTmp, jobExecutionId: Long): String = {

    // Missing params throw before anything is written to the job log.
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params")))
      .validate[(Seq[StationLight], String, String)](readExportStationsList).fold(
      error => {
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : " + error.toString, "")
        logUtil.error(error.toString)
        throw new Exception("Bad input")
      },
      { case (exportStations, fileName, fileType) =>
        // An empty selection is logged as NOTHING_TO_DO rather than ERROR, but it still throws, so
        // the caller sees a failure.
        if(exportStations.isEmpty){
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to export", "")
          throw new Exception("Nothing to export")
        }

        // Checks the combined name and extension before fileType itself is validated; an
        // unsupported type passes here and is only rejected by the final match.
        if (!isInExportDirectory(s"$fileName.$fileType")) {
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : invalid file name", "")
          logUtil.error(s"Invalid export file name : $fileName")
          throw new Exception("Bad input")
        }

        // Built once and shared by every station group so that town codes resolve to city names
        // without a lookup per row.
        val cityMap = makeMapCode(cityDao.getAllLight)(_.code)

        // Grouping loads each station type in one DAO call, so rows come out grouped by type
        // rather than in input order. Only the four listed types have a branch; any other type
        // makes the match throw a MatchError.
        var exportData = exportStations.groupBy(_.stationType).flatMap{case (stationType, stations) =>
          stationType match {
            case QUALITY =>
              qualitometerDao.getAllLight(stations.map(_.id)).map{ station =>
                // Cells follow the header order. The code is tagged as a string, X and Y as
                // numbers with format 0.000, and a missing coordinate becomes an empty string. The
                // city name is None when the town code is absent or not in cityMap.
                Seq(
                  ExportedData(Some(station.code), None, Some("string")),
                  ExportedData(station.name),
                  ExportedData(Some(station.x.getOrElse("").toString), Some("0.000"), Some("number")),
                  ExportedData(Some(station.y.getOrElse("").toString), Some("0.000"), Some("number")),
                  new ExportedData(station.projection.getOrElse("").toString),
                  ExportedData(station.townCode),
                  ExportedData(station.townCode.flatMap(code => cityMap.get(code).flatMap(_.name)))
                )}
            case PIEZOMETRY =>
              piezometerDaeau.getAllLight(stations.map(_.id)).map{ station =>
                Seq(
                  ExportedData(Some(station.code), None, Some("string")),
                  ExportedData(station.name),
                  ExportedData(Some(station.x.getOrElse("").toString), Some("0.000"), Some("number")),
                  ExportedData(Some(station.y.getOrElse("").toString), Some("0.000"), Some("number")),
                  new ExportedData(station.projection.getOrElse("").toString),
                  ExportedData(station.townCode),
                  ExportedData(station.townCode.flatMap(code => cityMap.get(code).flatMap(_.name)))
                )}
            case HYDROMETRY =>
              // This DAO takes ids as Double, so they are converted. The station code is already
              // an Option here and is passed through unchanged.
              hydrologicalStationDao.getAll(stations.map(_.id.toDouble)).map{ station =>
                Seq(
                  ExportedData(station.code, None, Some("string")),
                  ExportedData(station.name),
                  ExportedData(Some(station.x.getOrElse("").toString), Some("0.000"), Some("number")),
                  ExportedData(Some(station.y.getOrElse("").toString), Some("0.000"), Some("number")),
                  new ExportedData(station.projection.getOrElse("").toString),
                  ExportedData(station.townCode),
                  ExportedData(station.townCode.flatMap(code => cityMap.get(code).flatMap(_.name)))
                )}
            case PLUVIOMETRY =>
              // Pluviometers expose their projection through projectionType instead of projection.
              pluviometerDao.getAll(stations.map(_.id)).map{ station =>
                Seq(
                  ExportedData(station.code, None, Some("string")),
                  ExportedData(station.name),
                  ExportedData(Some(station.x.getOrElse("").toString), Some("0.000"), Some("number")),
                  ExportedData(Some(station.y.getOrElse("").toString), Some("0.000"), Some("number")),
                  new ExportedData(station.projectionType.getOrElse("").toString),
                  ExportedData(station.townCode),
                  ExportedData(station.townCode.flatMap(code => cityMap.get(code).flatMap(_.name)))
                )}
          }}.toSeq

        val header = Seq(
          ExportedData(Some("Code")),
          ExportedData(Some("Nom")),
          ExportedData(Some("X")),
          ExportedData(Some("Y")),
          ExportedData(Some("Projection")),
          ExportedData(Some("Code commune")),
          ExportedData(Some("Commune")))
        // Prepending the header makes it the first row of the rendered file.
        val dataWithHeader = header +: exportData

        // The three branches differ only in format and extension. In each, file.get throws if
        // getFile returns None, and the rendered bytes replace any existing file of that name.
        fileType match {
          case "csv" =>
            val result = xLSorCSVExportController.exportFile("csv", dataWithHeader)
            val file = ExportFileUtils.getFile(s"${ExportFileUtils.getTmpExportDirectoryName}",
              s"$fileName.csv")
            val bos = new BufferedOutputStream(new FileOutputStream(file.get))
            bos.write(result)
            bos.close()
          case "xlsx" =>
            val result = xLSorCSVExportController.exportFile("xlsx", dataWithHeader)
            val file = ExportFileUtils.getFile(s"${ExportFileUtils.getTmpExportDirectoryName}",
              s"$fileName.xlsx")
            val bos = new BufferedOutputStream(new FileOutputStream(file.get))
            bos.write(result)
            bos.close()
          case "xlsm" =>
            val result = xLSorCSVExportController.exportFile("xlsm", dataWithHeader)
            val file = ExportFileUtils.getFile(s"${ExportFileUtils.getTmpExportDirectoryName}",
              s"$fileName.xlsm")
            val bos = new BufferedOutputStream(new FileOutputStream(file.get))
            bos.write(result)
            bos.close()
          // Reached after all station data has been loaded; unlike the earlier checks, this path
          // writes no job log entry before throwing.
          case _ =>
            logUtil.error(s"No Export Type to export job :\n")
            throw new Exception("Bad input")
        }

        // The returned value is the file name with its extension, relative to the temporary export
        // directory.
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Zip generated with success", "")
        s"$fileName.$fileType"
      }
    )
  }

}
