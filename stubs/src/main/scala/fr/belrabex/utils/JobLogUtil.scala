// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

import java.sql.Timestamp

import anorm.SqlParser.str
import anorm._
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

/**
 * The log of job executions, kept in the table job_logs: one row per message, with the execution
 * id, its date, the state (a JobState value), the message, a code and the name of the file it is
 * about. An execution is aborted once a row with state ABORT is written for it.
 */
@Singleton
class JobLogUtil @Inject()(database: Database) {

  /** The state of the row that marks an execution as aborted. */
  private val abortState = "ABORT"

  /** Writes a message of the execution, dated now. */
  def log(jobExecutionId: Long, state: String, value: String, code: String, fileName: String = ""): Unit =
    insert(jobExecutionId, new DateTime(), Option(state), value, code, fileName)

  /** Writes a message of the execution at the given date, with no state. */
  def log(jobExecutionId: Long, value: String, date: DateTime, code: String): Unit =
    insert(jobExecutionId, date, None, value, code, "")

  /** The names of the files that the execution's messages are about. */
  def getProcessedFileNames(jobExecutionId: Long): Seq[String] = database.withConnection { implicit c =>
    SQL"""select distinct filename from job_logs
          where jobexecutionid = $jobExecutionId and filename is not null and filename <> ''"""
      .as(str("filename").*)
  }

  /** Throws if the execution has been aborted, so that the job stops before its next step. */
  def checkExecutionAbort(jobExecutionId: Long): Unit = {
    val aborted = database.withConnection { implicit c =>
      SQL"""select count(*) from job_logs where jobexecutionid = $jobExecutionId and state = $abortState"""
        .as(SqlParser.scalar[Long].single) > 0
    }
    if (aborted) throw new IllegalStateException(s"Job execution $jobExecutionId has been aborted")
  }

  private def insert(jobExecutionId: Long, date: DateTime, state: Option[String], value: String,
                     code: String, fileName: String): Unit = database.withConnection { implicit c =>
    val at = new Timestamp(date.getMillis)
    SQL"""insert into job_logs (jobexecutionid, date, state, value, code, filename)
          values ($jobExecutionId, $at, $state, $value, $code, $fileName)""".executeUpdate()
  }
}
