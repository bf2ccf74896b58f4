/*
 * Consumes export jobs from the EXPORT_JOB_TMP routing key, loads the ExportTmp row that the job
 * names and dispatches it to the runner for its exportType. Each runner returns either a file name
 * or an error JSON, and exportTmpDao.setResult then records SUCCESS with the file name or ERROR
 * with none. Runner exceptions are caught and recorded as ERROR. A job that names no known export
 * is only logged, because there is no row to update.
 */
package controllers.exportTmp

import controllers.EditionController
import controllers.exportTmp.STEPFlow.STEPFlowController
import controllers.exportTmp.stationMeasures.ExportStationMeasuresController
import controllers.exportTmp.stationModelFile.ExportStationModelFileController
import controllers.exportTmp.stationsList.ExportStationsListController
import fr.belrabex.daeau.export.exportTmp.ExportTmpDao
import fr.belrabex.daeau.job.model.JobState
import fr.belrabex.rabbitmq.api.Model
import fr.belrabex.rabbitmq.api.constant.ExportRouting
import fr.belrabex.rabbitmq.domain.JobInput
import fr.belrabex.rabbitmq.util.JobLogUtil
import javax.inject.{Inject, Singleton}

import scala.util.{Failure, Success, Try}

/**
 * Runs the export whose id the job's parameters give ({"id": ...}) with the runner of its type,
 * then stores its state and the name of the file it made (in the tmp export directory, or
 * UPLOAD_DIRECTORY/DATA/ for STEP flows). A runner that answers an error JSON ({"error": ...})
 * instead of a file name ends the export as ERROR.
 */
@Singleton
class ExportTmpController @Inject()()(implicit exportTmpDao: ExportTmpDao,
                                      exportStationsListController: ExportStationsListController,
                                      exportStationModelFileController: ExportStationModelFileController,
                                      exportStationMeasuresController: ExportStationMeasuresController,
                                      stepFlowController: STEPFlowController,
                                      editionController: EditionController) extends Model {
  override def getRoutingKey(): String = ExportRouting.EXPORT_JOB_TMP

  override def execute(routingKey: String, message: JobInput): Unit = {
    val jobExecutionId = message.jobExecutionId
    // None arises when the parameters are absent, have no id, hold an id that is not readable as a
    // Long, or name an id that exportTmpDao.get doesn't find.
    message.parameters.flatMap(p => (p \ "id").asOpt[Long]).flatMap(exportTmpDao.get) match {
      case Some(exportTmp) =>
        Try(exportTmp.exportType match {
          case "stationsList" => exportStationsListController.exportStationsList(exportTmp, jobExecutionId)
          case "stationModelFile" => exportStationModelFileController.exportStationsModelFileZip(exportTmp, jobExecutionId)
          case "stationMeasures" => exportStationMeasuresController.exportStationsMeasuresZip(exportTmp, jobExecutionId)
          case "STEPFlow" => stepFlowController.calculateSTEPFlow(exportTmp, jobExecutionId)
          // The three edition types share one runner, which receives the matched type string.
          case edition @ ("exportEmpty" | "synthesis" | "notification") =>
            editionController.exportZipEditionsJob(exportTmp, jobExecutionId, edition)
          // Thrown inside the Try, so an unknown type is stored as ERROR like any failing runner.
          case other => throw new Exception(s"Unknown export type : $other")
        }).flatMap(fileName =>
          if (fileName.startsWith("{\"error\"")) Failure(new Exception(s"Export answered $fileName")) else Success(fileName)) match {
          // A result starting with {"error" has already been turned into a Failure, so {"error":
          // 404} reaches the ERROR branch, while any other string is stored as the file name.
          case Success(fileName) => exportTmpDao.setResult(exportTmp.id, JobState.SUCCESS, Some(fileName))
          case Failure(err) =>
            logUtil.printError(err)
            JobLogUtil.log(jobExecutionId, JobState.ERROR, s"Export ${exportTmp.id} failed : ${err.getMessage}", "")
            exportTmpDao.setResult(exportTmp.id, JobState.ERROR, None)
        }
      // There is no setResult call here because there is no row to mark, so only the logs record
      // the failure.
      case None =>
        logUtil.error(s"No export for job $jobExecutionId : ${message.parameters}")
        JobLogUtil.log(jobExecutionId, JobState.ERROR, "No export found", "")
    }
  }
}
