/*
 * Holds shared string constants for quality action kinds and threshold selections, plus the base
 * URL of a scheduler chain endpoint.
 */
package utils

object QualityConstants {
  //Actions
  val UPDATE: String             = "UPDATE"
  val INSERT: String             = "INSERT"
  val DELETE: String             = "DELETE"
  val SELECTION: String          = "SELECTION"
  val SELECTION_PARAMETER: String= "SELECTION_PARAMETER"
  val THRESHOLD: String          = "THRESHOLD"
  val PARAMETER_THRESHOLD: String= "PARAMETER_THRESHOLD"

  /**
   * Ends with a slash, so a path segment can be appended directly.
   */
  val IAEAU_CHAIN_URL = "https://recette.scheduler-host.example/api/scheduler/sieau/chain/"
}
