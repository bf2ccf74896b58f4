package fr.belrabex.daeau.quality.domain.input

import play.api.libs.json.{Json, Reads}

/** The user whose list of qualitometers is asked for. */
case class FilterUserListInput(user: String)

object FilterUserListInput {
  val filterUserListInputReads: Reads[FilterUserListInput] = Json.reads[FilterUserListInput]
}
