package domain.input

import play.api.libs.json.{Json, Reads}

/**
 * A change (updateType INSERT, UPDATE or DELETE) of a selection.
 */
case class SelectionInput(updateType: String,
                          code: String,
                          name: Option[String],
                          listType: Option[Double],
                          parentCode: Option[String],
                          default: Option[Boolean])

object SelectionInput {
  implicit val reads: Reads[SelectionInput] = Json.reads[SelectionInput]
}
