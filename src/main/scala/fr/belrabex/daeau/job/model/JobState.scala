package fr.belrabex.daeau.job.model

/** The states a job execution logs its steps with. */
object JobState {
  val SUCCESS = "SUCCESS"
  val ERROR = "ERROR"
  val INFO = "INFO"
  val NOTHING_TO_DO = "NOTHING_TO_DO"
}
