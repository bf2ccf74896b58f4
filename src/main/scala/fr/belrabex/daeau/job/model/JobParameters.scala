package fr.belrabex.daeau.job.model

/** What a job execution is run with: the data types to take, and whether a user started it by hand. */
case class JobParameters(jobExecutionId: Long, dataTypes: Option[Seq[String]] = None,
                         isManualImport: Option[Boolean] = None)
