/*
 * Packs per-station export files for a background job into one zip archive. The method parses the
 * job's JSON params into export rows, a date range and a model name. It creates a timestamped
 * directory under the temporary export directory and writes one file per row: Jasper exports are
 * moved in after generation, and Excel or Word files are written from bytes built by the model
 * file exporter. Each row is logged against the job and advances the ExportTmp progress, and any
 * failing row aborts the export. Finally the directory is zipped and removed, and the zip name is
 * returned.
 */
package controllers.exportTmp.stationModelFile

import java.io.{File, BufferedOutputStream, FileOutputStream}

import constants.ExtensionTypeConstants
import controllers.fileExport.{JasperStationExportController, ModelFileExportController}
import fr.belrabex.daeau.export.exportTmp.{ExportTmp, ExportTmpDao}
import fr.belrabex.daeau.job.model.JobState
import fr.belrabex.rabbitmq.util.{LogUtil, JobLogUtil}
import fr.belrabex.utils.{MathUtil, FileUtil}
import org.joda.time.DateTime
import play.api.libs.json.Json
import util.ExportFileUtils
import javax.inject.Inject
import scala.util.{Failure, Success, Try}

class ExportStationModelFileController @Inject() (
  implicit logUtil: LogUtil,
  modelFileExportController: ModelFileExportController,
  exportTmpDao: ExportTmpDao,
  jasperStationExportController: JasperStationExportController
) {

  def exportStationsModelFileZip(exportTmp: ExportTmp, jobExecutionId: Long): String = {
    // A missing params value throws here. Validation errors are logged to the job and rethrown as
    // "Bad input".
    Json.parse(exportTmp.params.getOrElse(throw new Exception("No params"))).validate(ExportStationModelFileParams.defaultReads).fold(
      error => {
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "Bad parameters for export : " + error.toString, "")
        logUtil.error(error.toString)
        throw new Exception("Bad input")
      },
      {case (exportData, startDate, endDate, model) =>
        // The millisecond timestamp keeps names apart between calls; any leftover directory with
        // the same name is removed first.
        val dirName = "export_stationModel_" + new DateTime().getMillis

        if (new File(ExportFileUtils.getTmpExportDirectoryName+ "/" +dirName).exists) FileUtil.rmFiles(ExportFileUtils.getTmpExportDirectoryName + "/" +dirName)

        val dirCMD = "mkdir " + dirName
        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq(dirCMD), logUtil)

        // With an empty list no zip is built, although the directory created above is kept.
        if(exportData.isEmpty) {
          JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "Nothing to export", "")
          throw new Exception("Nothing to export")
        } else {
          exportData
            .zipWithIndex
            .foreach {case (r, index) => Try {
            // A None export type throws inside the Try and counts as a failure for this station.
            val exportType = r.exportType.get
            if (ExtensionTypeConstants.ZIP_FOR_JASPER == exportType) {
              // Every ".zip" or ".ZIP" is stripped from the model name, so "report.zip" becomes
              // "report".
              jasperStationExportController.exportJasperModel(r.station.id, r.station.stationType ,model.replace(".zip", "").replace(".ZIP", ""), "NO_USER", startDate, endDate) match {
                case Left((targetPath, _)) =>
                  // the generated file is moved into the export directory
                  val stationPdfName = targetPath.split('/').last
                  // The mv runs in the temporary export directory with the bare file name, so the
                  // generated file is expected to sit there.
                  FileUtil.runCMDInScript(
                    ExportFileUtils.getTmpExportDirectoryName,
                    Seq(s"mv $stationPdfName $dirName/$stationPdfName"),
                    logUtil)
                  stationPdfName
                case Right((error, _)) => throw new Exception(error)
              }
            } else if(ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLS == exportType
              || ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLSX == exportType
              || ExtensionTypeConstants.EXTENSION_TYPE_EXCEL_XLSM == exportType
              || ExtensionTypeConstants.EXTENSION_TYPE_WORD == exportType) {
              val ext = "." + exportType
              val filename = r.filename.get

              val result = modelFileExportController.prepareExportFile(r, model, startDate, endDate)

              val exportDir = new File(ExportFileUtils.getTmpExportDirectoryName + "/" + dirName).getCanonicalFile
              val targetFile = new File(exportDir, filename + ext).getCanonicalFile
              // Names that resolve outside the export directory or to the directory itself are
              // rejected, such as "../x".
              if (!targetFile.toPath.startsWith(exportDir.toPath) || targetFile.toPath == exportDir.toPath) {
                throw new Exception(s"Invalid file name : $filename")
              }

              val file = ExportFileUtils.getFile(ExportFileUtils.getTmpExportDirectoryName + "/" +dirName , filename + ext)
              val bos = new BufferedOutputStream(new FileOutputStream(file.get))
              bos.write(result)
              bos.close()
              filename + ext
            } else {
              // This branch still returns a value, so the row counts as a Success and progress
              // advances.
              logUtil.error("No Export Type to export job :\n")
              "error"
            }
          } match {
            case Success(result) =>
              JobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"File exported : ${r.station.code.getOrElse("")}", r.station.code.getOrElse(""))
              // The percentage uses integer division before rounding: for row index 0 of 3 rows,
              // 100 * 1 / 3 gives 33.
              exportTmpDao.setProgress(exportTmp.id, MathUtil.roundAt2(100 * (index + 1)/ exportData.length))
            case Failure(err) =>
              JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Error during export for station : ${r.station.code.getOrElse("")}", r.station.code.getOrElse(""))
              logUtil.printError(err)
              // Rethrowing stops the foreach, so the remaining stations are skipped and no zip is
              // produced.
              throw err
          }

          }
        }
        // Zip and rm run in this order in one script, so the directory is deleted only after it is
        // archived.
        val zipCMD = s"zip -r $dirName.zip $dirName"
        val rmCMD = s"rm -r $dirName"

        FileUtil.runCMDInScript(ExportFileUtils.getTmpExportDirectoryName, Seq(zipCMD, rmCMD), logUtil)
        JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Zip generated with success", "")
        s"$dirName.zip"
      }
    )
  }
}
