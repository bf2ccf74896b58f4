package domain.input

import play.api.libs.json.{Json, Reads}

/**
 * The validation of an operation: the fields to set on the operation, its sample and their analyses (None: left as is).
 */
case class OperationValidationInput(qualitometerId: Double,
                                    operationId: Double,
                                    qualitometerCode: String,
                                    producer: Option[Double],
                                    labo: Option[Double],
                                    status: Option[Int],
                                    qualification: Option[Int],
                                    support: Option[Int])

object OperationValidationInput {
  private val inputReads: Reads[OperationValidationInput] = Json.reads[OperationValidationInput]

  /**
   * Reads an array of validations.
   */
  val reads: Reads[Seq[OperationValidationInput]] = Reads.seq(inputReads)
}
