package domain.input

import play.api.libs.json.{Json, Reads}

/**
 * A change of a selection (dataType SELECTION, with selectionInput) or of a selection parameter
 * (dataType SELECTION_PARAMETER, with selectionParameterInput).
 */
case class SelectionUpdateInput(dataType: String,
                                selectionInput: Option[SelectionInput],
                                selectionParameterInput: Option[SelectionParameterInput])

object SelectionUpdateInput {
  implicit val reads: Reads[SelectionUpdateInput] = Json.reads[SelectionUpdateInput]

  /**
   * Reads an array of changes.
   */
  val inputReads: Reads[Seq[SelectionUpdateInput]] = Reads.seq(reads)
}
