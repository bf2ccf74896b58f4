/*
 * Turns a stored export request into a zip of per-station measure files, and builds the rows for
 * quality-analysis exports. exportStationsMeasuresZip reads the request parameters and creates a
 * dated folder in the temporary export directory. For each requested station it loads the measures
 * for every data type, writes them as CSV or Excel through the injected export controller, and
 * records progress and per-station results against the job. It then zips and removes the folder.
 * Quality stations go through getQualityExport, which maps analysis codes to readable labels using
 * nine referential maps passed in a fixed order.
 */
package controllers.exportTmp.stationMeasures

import java.io.{BufferedOutputStream, FileOutputStream}

import javax.inject.Inject
import controllers.fileExport.XLSorCSVExportController
import domain.StationCodeAquadb
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.belrabex.daeau.hydrometry.chronic.HydroChronicDao
import fr.belrabex.daeau.job.model.JobState
import fr.belrabex.daeau.piezometry.itf.PiezometerMeasureDao
import fr.belrabex.daeau.pluviometry.itf.PluvioChronicDao
import fr.belrabex.daeau.quality.QualityDao
import fr.belrabex.daeau.quality.chronicAnalysis.QualityFilter
import fr.belrabex.daeau.quality.operation.PrettyOperation
import fr.belrabex.daeau.referentials.contributor.itf.ContributorsDao
import fr.belrabex.daeau.referentials.fraction.itf.FractionDao
import fr.belrabex.daeau.referentials.parameter.itf.ParameterDao
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.belrabex.daeau.referentials.support.itf.SupportDao
import fr.belrabex.daeau.referentials.unit.itf.UnitDao
import fr.belrabex.daeau.station.model.StationLight
import fr.belrabex.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.belrabex.utils.{FileUtil, MathUtil, StationTypeUtil}
import org.joda.time.DateTime
import play.api.db.Database
import play.api.libs.json.Json
import util.ExportFileUtils

import scala.util.{Failure, Success, Try}
import anorm.SqlStringInterpolation

/**
 * All collaborators arrive as implicit constructor parameters, so the DAOs, the database and the
 * file-export controller are shared by every method below.
 */
class ExportStationMeasuresController @Inject()()(implicit logUtil: LogUtil,
                                                 xLSorCSVExportController: XLSorCSVExportController,
                                                 exportTmpDao: ExportTmpDao,
                                                 piezometerMeasureDao: PiezometerMeasureDao,
                                                 pluvioChronicDao: PluvioChronicDao,
                                                 hydroChronicDao: HydroChronicDao,
                                                 qualityDao: QualityDao,
                                                 contributorsDao: ContributorsDao,
                                                 parameterDao: ParameterDao,
                                                 unitDao: UnitDao,
                                                 supportDao: SupportDao,
                                                 fractionDao: FractionDao,
                                                 sandreCodeDao: SandreCodeDao,
                                                 database: Database) {

  /**
   * Returns the zip file name relative to the temporary export directory; any failure is logged to
   * the job and rethrown, so the caller sees an exception rather than a partial result.
   */
  def exportStationsMeasuresZip(exportTmp: ExportTmp, jobExecutionId: Long): String = {
      // A request without params fails at once with "No params", before anything is logged to the
      // job or written to disk.
      Json.parse(exportTmp.params.getOrElse(throw new Exception("No params")))
        .validate(ExportStationMeasuresParams.defaultReads)
        .fold(
          error => {
            // Validation errors are written to the job log and to the application log before the
            // export is stopped.
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : " + error.toString, "")
            logUtil.error(error.toString)
            throw new Exception("Bad input")
          },
          input => {
            // The validated params are a tuple: the per-station export entries, the optional date
            // range, and the data types whose measures are fetched for every station.
            val (exportData, startDate, endDate, dataTypes) = input

            // The folder name joins the station type (or "Station inconnue") with a timestamp down
            // to the second, so two runs within the same second get the same name.
            val dirName = exportTmp.stationType.getOrElse("Station inconnue") + "_" + new DateTime().toString("ddMMYYYY_HHmmss")

            // Clearing a same-named folder first keeps files from an earlier run in that second
            // out of the zip.
            if (new java.io.File(ExportFileUtils.getTmpExportDirectoryName + "/" + dirName).exists) {
              FileUtil.rmFiles(ExportFileUtils.getTmpExportDirectoryName + "/" + dirName)
            }
            // The name is shell-quoted because the station type text ends up inside a shell
            // command.
            val dirCMD = "mkdir " + shellQuote(dirName)
            FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq(dirCMD), logUtil)

            // This check comes after the folder is created, so an empty request still leaves an
            // empty folder behind when it throws.
            if (exportData.isEmpty) {
              JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to export", "")
              throw new Exception("Nothing to export")
            }

            // Only the first entry decides whether the referential labels are loaded, because they
            // are needed only for quality stations.
            val chosenStationType = exportData.head.station.stationType

            // The nine maps must keep this order, because getQualityExport unpacks them by
            // position: contributors, parameters, units, supports, fractions, status,
            // qualifications, remarks, places.
            val referentialsLabels: Option[Seq[Map[String, String]]] = StationTypeUtil.StationType(chosenStationType) match {
              case StationTypeUtil.QUALITY => Some(Seq(
                contributorsDao.getAllLight
                  .map(c => c.id.getOrElse(0).toString -> c.name.getOrElse(""))
                  .toMap,
                parameterDao.getAllLight
                  .map(p => p.code -> p.shortLabel.getOrElse(p.name))
                  .toMap,
                unitDao.getAllLight
                  .map(u => u.code -> u.symbol.orElse(u.name).getOrElse(""))
                  .toMap,
                supportDao.getAllLight
                  .map(s => s.code -> s.name.getOrElse(""))
                  .toMap,
                fractionDao.getAllLight
                  .map(f => f.code -> f.name.getOrElse(""))
                  .toMap,
                sandreCodeDao.getSandreList("ANALYSES.STATUT")
                  .map(c => c.code.toString -> c.name)
                  .toMap,
                sandreCodeDao.getSandreList("ANALYSES.QUALIFICATION")
                  .map(c => c.code.toString -> c.name)
                  .toMap,
                sandreCodeDao.getSandreList("ANALYSES.CODEREMARQUE")
                  .map(c => c.code.toString -> c.name)
                  .toMap,
                sandreCodeDao.getSandreList("ANALYSES.LIEU")
                  .map(c => c.code.toString -> c.name)
                  .toMap))
              // For non-quality types this stays None, so a quality entry that follows a
              // non-quality first entry fails at referentialsLabels.get and stops the export.
              case _ => None
            }

            // Entries are handled in order with their index; the index only feeds the progress
            // percentage.
            exportData.zipWithIndex.foreach(r => {
              Try({
                // A missing export type or filename throws inside the Try, which sends the entry
                // down the Failure branch and aborts the whole export.
                val exportType = r._1.exportType.get
                val filename = r._1.filename.get
                val stationType = StationTypeUtil.StationType(r._1.station.stationType)
                // The code-and-name list for the station's type is reloaded from the database for
                // every entry; it supplies names for getStationName.
                val stationsList: Seq[StationCodeAquadb] = if (stationType == StationTypeUtil.QUALITY) {
                  database.withConnection({ implicit c =>
                    SQL"""SELECT codequalitometre, nom FROM qualitometres""".as(domain.StationCodeAquadb.parser.*)
                  })
                } else if (stationType == StationTypeUtil.PIEZOMETRY) {
                  database.withConnection({ implicit c =>
                    SQL"""SELECT codepiezometre, nom FROM piezometres""".as(domain.StationCodeAquadb.parser.*)
                  })
                } else if (stationType == StationTypeUtil.HYDROMETRY) {
                  database.withConnection({ implicit c =>
                    SQL"""SELECT codestation, nom FROM stations_hydro""".as(domain.StationCodeAquadb.parser.*)
                  })
                } else if (stationType == StationTypeUtil.PLUVIOMETRY) {
                  database.withConnection({ implicit c =>
                    SQL"""SELECT codepluviometre, nom FROM pluviometres""".as(domain.StationCodeAquadb.parser.*)
                  })
                } else {
                  // For any other type the list is empty; this causes no harm only because the
                  // match below has no case for such types.
                  Seq()
                }
                // Each data type adds its rows to one flat list, so a station's file holds the
                // measures of all requested types one after another.
                val data = dataTypes.flatMap(dt =>
                  stationType match {
                    // getStationName is called once per measure row and throws if the station id
                    // is missing from the list loaded above.
                    case StationTypeUtil.PIEZOMETRY => piezometerMeasureDao.getPiezometerMeasuresFromType(r._1.station.id, dt.id, startDate, endDate)
                      .map(_.toExportData(
                        r._1.station.code.getOrElse(""),
                        getStationName(stationsList, r._1.station.id),
                        dt.name
                      ))
                    case StationTypeUtil.HYDROMETRY => hydroChronicDao.getMeasures(r._1.station.id, dt.id, startDate, endDate)
                      .map(_.toExportData(
                        r._1.station.code.getOrElse(""),
                        getStationName(stationsList, r._1.station.id),
                        dt.name
                      ))
                    case StationTypeUtil.PLUVIOMETRY => pluvioChronicDao.getMeasures(r._1.station.id, dt.id, startDate, endDate)
                      .map(_.toExportData(
                          r._1.station.code.getOrElse(""),
                          getStationName(stationsList, r._1.station.id),
                          dt.name
                        ))
                    // Quality analyses are filtered only by station and dates; the data type here
                    // affects nothing except how many times the block runs.
                    case StationTypeUtil.QUALITY =>
                      val light = new StationLight(r._1.station.id, StationTypeUtil.QUALITY, r._1.station.code, r._1.station.name)
                      getQualityExport(light, referentialsLabels.get, qualityDao.getPrettyOperations(
                          QualityFilter(Some(Seq(r._1.station.id)), startDate = startDate, endDate = endDate
                          )
                        )
                      )
                  }
                )
                // These five column titles head non-quality files, one per field the measure rows
                // are built from.
                var header = Seq(
                  ExportedData(Some("Code")),
                  ExportedData(Some("Name")),
                  ExportedData(Some("Date")),
                  ExportedData(Some("Valeur")),
                  ExportedData(Some("Type"))
                )
                // the quality export holds its own header
                val dataWithHeader = if(stationType != StationTypeUtil.QUALITY){
                  // For non-quality stations the header is put in front of the data; quality rows
                  // already start with their own header.
                  header +: data
                } else data
                // The three format cases differ only in the format string and the file extension;
                // the returned file name is discarded by the match below.
                exportType match {
                  case "csv" =>
                    val result = xLSorCSVExportController.exportFile("csv", dataWithHeader)
                    val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName + "/" + dirName, filename + ".csv")
                    // getFile returns an Option; an empty one makes get throw, which counts as a
                    // failed entry.
                    val bos = new BufferedOutputStream(new FileOutputStream(file.get))
                    bos.write(result)
                    bos.close()
                    filename + ".csv"
                  case "xlsx" =>
                    val result = xLSorCSVExportController.exportFile("xlsx", dataWithHeader)
                    val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName + "/" + dirName, filename + ".xlsx")
                    val bos = new BufferedOutputStream(new FileOutputStream(file.get))
                    bos.write(result)
                    bos.close()
                    filename + ".xlsx"
                  case "xlsm" =>
                    val result = xLSorCSVExportController.exportFile("xlsm", dataWithHeader)
                    val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName + "/" + dirName, filename + ".xlsm")
                    val bos = new BufferedOutputStream(new FileOutputStream(file.get))
                    bos.write(result)
                    bos.close()
                    filename + ".xlsm"
                  // An unknown export type writes no file, yet the entry still counts as a success
                  // and advances the progress.
                  case _ =>
                    logUtil.error("No Export Type to export job :\n")
                    "error"
                }
              }) match {
                case Success(_) =>
                  // The percentage is computed in integer arithmetic before rounding: with 3
                  // entries, index 0 gives 100 * 1 / 3 = 33, and the last entry gives 100.
                  exportTmpDao.setProgress(exportTmp.id, MathUtil.roundAt2(100 * (r._2 + 1) / exportData.length))
                  JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "File exported : " + r._1.station.code.getOrElse(""), r._1.station.code.getOrElse(""))
                case Failure(err) =>
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error during export for station : " + r._1.station.code.getOrElse(""), r._1.station.code.getOrElse(""))
                  logUtil.printError(err)
                  // Rethrowing leaves the entries already written in the folder, and no zip is
                  // made.
                  throw err
              }
            })

            // Both commands run in the temporary export directory, so the zip holds the folder
            // under its own name and the folder is then deleted.
            val zipCMD = "zip -r " + shellQuote(dirName + ".zip") + " " + shellQuote(dirName)
            val rmCMD = "rm -r " + shellQuote(dirName)
            FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq(zipCMD, rmCMD), logUtil)
            JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Zip generated with success", "")
            // Returned only after all entries have succeeded and the zip step has been run.
            dirName + ".zip"
          }
        )
  }

  /**
   * Builds the quality rows for one station from its id, code, name, an optional date range and
   * optional parameter codes, loading the referential labels itself.
   */
  def getQualityAnalysisExport(qualitoId : Int, qualitoCode: String, qualitoName: String,
                               startDate: Option[DateTime], endDate: Option[DateTime],
                               parameters: Option[Seq[String]]): Seq[Seq[ExportedData]] = {
    // Unlike the zip export, this filter also restricts operations by parameter code.
    val operations = qualityDao.getPrettyOperations(QualityFilter(Some(Seq(qualitoId)),
      parameters = parameters, startDate = startDate, endDate = endDate))

    // The count is printed to standard output, not written to the job log: operations and the
    // total number of analyses across them.
    println(s"Exporting ${operations.length}, and ${operations.map(_.anaList.length).sum} analysis")

    // Same nine maps in the same order as in exportStationsMeasuresZip, because getQualityExport
    // unpacks them by position.
    val referentialsLabels = Seq(
      contributorsDao.getAllLight.map(c => c.id.getOrElse(0).toString -> c.name.getOrElse("")).toMap,
      parameterDao.getAllLight.map(p => p.code -> p.shortLabel.getOrElse(p.name)).toMap,
      unitDao.getAllLight.map(u => u.code-> u.symbol.orElse(u.name).getOrElse("")).toMap,
      supportDao.getAllLight.map(s => s.code-> s.name.getOrElse("")).toMap,
      fractionDao.getAllLight.map(f => f.code-> f.name.getOrElse("")).toMap,
      sandreCodeDao.getSandreList("ANALYSES.STATUT").map(c => c.code.toString -> c.name).toMap,
      sandreCodeDao.getSandreList("ANALYSES.QUALIFICATION").map(c => c.code.toString -> c.name).toMap,
      sandreCodeDao.getSandreList("ANALYSES.CODEREMARQUE").map(c => c.code.toString -> c.name).toMap,
      sandreCodeDao.getSandreList("ANALYSES.LIEU").map(c => c.code.toString -> c.name).toMap)

    // The station type set here is not read; getQualityExport uses only the code and name of the
    // station it is given.
    getQualityExport(new StationLight(qualitoId, StationTypeUtil.PIEZOMETRY, Some(qualitoCode), Some(qualitoName)),
      referentialsLabels, operations)
  }

  /**
   * Returns a header row followed by one 26-cell row per analysis, across all operations; with no
   * operations the result is just the header.
   */
  def getQualityExport(s: StationLight, referentialsLabels: Seq[Map[String, String]], ops: Seq[PrettyOperation]): Seq[Seq[ExportedData]] = {
    // Positional unpacking fails with a MatchError unless exactly nine maps are passed.
    val Seq(contribs, parameters, units, supports, fractions, status, qualifications, remarks, lieus) = referentialsLabels

    // Column order here must match the cell order in each row built below; each code column is
    // followed by its label column.
    var header = Seq(
      ExportedData(Some("Code")),
      ExportedData(Some("Nom")),
      ExportedData(Some("Date de prélèvement")),
      ExportedData(Some("Code lieu")),
      ExportedData(Some("Lieu de prélèvement")),
      ExportedData(Some("Labo")),
      ExportedData(Some("Producteur")),
      ExportedData(Some("Date d'analyse")),
      ExportedData(Some("Code paramètre")),
      ExportedData(Some("Paramètre")),
      ExportedData(Some("Résultat")),
      ExportedData(Some("Code unité")),
      ExportedData(Some("Unité")),
      ExportedData(Some("Code support")),
      ExportedData(Some("Support")),
      ExportedData(Some("Code fraction")),
      ExportedData(Some("Fraction")),
      ExportedData(Some("Code remarque")),
      ExportedData(Some("Remarque")),
      ExportedData(Some("Code Statut")),
      ExportedData(Some("Statut")),
      ExportedData(Some("Code qualification")),
      ExportedData(Some("Qualification")),
      ExportedData(Some("Lieu")),
      ExportedData(Some("Limite de détection")),
      ExportedData(Some("Limite de quantification"))
    )

    // Each operation becomes as many rows as it has analyses, and the operation's date, point and
    // producer are repeated on every one of them.
    header +: ops.flatMap(op => {
      val operation = op.operation

      // A code that has no entry in its map gives an empty label cell rather than an error.
      op.anaList.map(ana => {
        // Laboratory, producer and support codes go through toInt so they match the contributor
        // and support keys, which were built as integer strings.
        Seq(
          ExportedData(s.code, None, Some("String")),
          ExportedData(s.name),
          ExportedData(Some(operation.date.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("date")),
          ExportedData(op.pointCode, None, Some("String")),
          ExportedData(op.pointName),
          ExportedData(ana.labo.flatMap(l => contribs.get(l.toInt.toString))),
          ExportedData(operation.producer.flatMap(l => contribs.get(l.toInt.toString))),
          ExportedData(ana.analysisDate.map(d => d.toString("dd/MM/yyyy HH:mm:ss")), Some("dd/MM/yyyy HH:mm:ss"), Some("date")),
          ExportedData(ana.parameter, None, Some("String")),
          ExportedData(ana.parameter.flatMap(p => parameters.get(p))),
          ExportedData(ana.result.map(_.toString), Some("0.000"), Some("number")),
          ExportedData(ana.unit),
          ExportedData(ana.unit.flatMap(u => units.get(u))),
          ExportedData(ana.support.map(_.toInt.toString)),
          ExportedData(ana.support.flatMap(sp => supports.get(sp.toInt.toString))),
          ExportedData(ana.fraction),
          ExportedData(ana.fraction.flatMap(f => fractions.get(f))),
          ExportedData(ana.remark),
          ExportedData(ana.remark.flatMap(r => remarks.get(r))),
          ExportedData(ana.status),
          ExportedData(ana.status.flatMap(st => status.get(st))),
          ExportedData(ana.qualification),
          ExportedData(ana.qualification.flatMap(q => qualifications.get(q))),
          ExportedData(ana.localization.flatMap(l => lieus.get(l))),
          ExportedData(ana.ld.map(_.toString), Some("0.000"), Some("number")),
          ExportedData(ana.lq.map(_.toString), Some("0.000"), Some("number"))
        )
      })
    })
  }

  /**
   * Wraps a value in single quotes and turns each inner quote into '"'"': ab'c becomes 'ab'"'"'c',
   * which the shell reads back as ab'c.
   */
  private def shellQuote(value: String): String =
    "'" + value.replace("'", "'\"'\"'") + "'"

  /**
   * Returns the name stored for the station id, or "Aucun nom" when that name is empty.
   */
  def getStationName(stationsList: Seq[StationCodeAquadb], id: Int): String = {
    val station = stationsList.find(p => p.id == id)
    // Throws if no station in the list has this id.
    station.get.name match {
      case Some(value) => value
      case None => "Aucun nom"
    }
  }

}
