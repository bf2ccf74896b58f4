/*
 * Converts to and from JSON a user's named superposition of stations (ids) and parameter codes.
 */
package domain.input

import play.api.libs.json.{Json, OFormat}

/**
 * A new superposition of a user.
 */
case class SuperpositionInput(user: String,
                              name: String,
                              stations: Seq[Double],
                              parameters: Seq[String])

object SuperpositionInput {
  implicit val superpositionInputFormat: OFormat[SuperpositionInput] = Json.format[SuperpositionInput]
}
