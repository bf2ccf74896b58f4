package util

import java.io.File

import fr.belrabex.daeau.job.model.{JobParameters, JobState}
import fr.belrabex.utils.JobLogUtil

object JobParametersUtil {

  /**
    * Does job parameters contains specified data type
    *
    * @param parameters job parameters
    * @param dataType data type
    * @return true if so
    */
  def hasDataType(parameters: JobParameters, dataType: String): Boolean =
    parameters.dataTypes match {
      case Some(dataTypes) =>
        // Matching ignores case; when no data types are set the answer is false.
        dataTypes.exists(_.toLowerCase == dataType.toLowerCase)
      case _ =>
        false
    }

  /**
    * Log into JobLog system a rapport
    *
    * @param jobExecutionId execution id of the job
    * @param state state of the job
    * @param text description of the rapport
    * @param code code of the rapport
    * @param name filename analyzed during execution
    * @param jobLogUtil injected binding to enable logging
    */
  def jobLog(jobExecutionId: Option[Long], state: String, text: String, code: String, name: String)
            (implicit jobLogUtil: JobLogUtil): Unit =
    // Without an execution id nothing is logged and the call does nothing.
    if(jobExecutionId.isDefined) {
      jobLogUtil.log(jobExecutionId.get, state, text, code, name)
    }


  /**
    * Return sequence of filename to process according to the jobParameter
    *
    * @param dir directory in which there are the files
    * @param jobParameters job parameters
    * @param filter filter specifies manually during job execution
    * @param dontProcessFilesInLogs filter mechanism to avoir reprocess an already processed file
    * @param extension default filter to apply in case of there is no manual filter
    * @param jobLogUtil injected binding to enable logging
    * @return the files matching the filter
    */
  def getFilesToProcess(dir: String, jobParameters: JobParameters, filter: Option[String],
                        dontProcessFilesInLogs: Option[Boolean], extension: String)
                       (implicit jobLogUtil: JobLogUtil): Seq[File] = {
    // A manual import lists no directory and returns a single File with an empty path.
    if(jobParameters.isManualImport.getOrElse(false)) {
      Seq(new File(""))
    } else {
      val filterUsed = filter.getOrElse(extension)
      val filteredFiles: Seq[File] = {
        // "*abc*" keeps names containing ABC, ignoring case; a lone "*" fails the length test and
        // falls to the next branch.
        if (filterUsed.startsWith("*") && filterUsed.endsWith("*") && filterUsed.length > 1) {
          val searchValue = filterUsed.drop(1).dropRight(1).toUpperCase
          new File(dir).listFiles().filter(_.getName.toUpperCase.contains(searchValue))
        } else if (filterUsed.contains("*")) {
          // Only the text before the first "*" and the text after it, up to any second "*", are
          // used, case-sensitively. For example "IMP*.csv" keeps names starting with "IMP" and
          // ending with ".csv".
          val splited = filterUsed.split("\\*", -1).toSeq
          val (starts, ends) = (if (splited.nonEmpty) splited.head else filterUsed,
            if (splited.size > 1) splited(1) else "")
          // A missing directory is logged as NOTHING_TO_DO and yields a single File with an empty
          // path.
          if (new File(dir).isDirectory) {
            new File(dir).listFiles().filter {
              f =>
                if (splited.size == 1) {
                  f.getName == filterUsed
                } else {
                  f.getName.startsWith(starts) && f.getName.endsWith(ends)
                }
            }
          }
          else {
            jobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO, s"Le dossier n'existe pas $dir", "")
            Seq(new File(""))
          }
        } else {
          new File(dir).listFiles.filter(_.getName == filterUsed)
        }
      }
      // An absent flag counts as false.
      if(dontProcessFilesInLogs.contains(true)) {
        val processedFiles = jobLogUtil.getProcessedFileNames(jobParameters.jobExecutionId)
        // This runs only for its logging; file names are compared exactly.
        filteredFiles.map(f => if(processedFiles.contains(f.getName))
          jobLogUtil.log(jobParameters.jobExecutionId, JobState.NOTHING_TO_DO,
            s"The file has already been processed ${f.getName}", ""))
        filteredFiles.filter(f => !processedFiles.contains(f.getName))
      } else {
        filteredFiles
      }
    }
  }
}
