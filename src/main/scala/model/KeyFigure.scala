package model

import play.api.libs.json.{Json, OWrites}

/**
 * A key figure of the quality data: what is counted and how many there are.
 */
case class KeyFigure(title: String, value: Long)

object KeyFigure {
  implicit val writes: OWrites[KeyFigure] = Json.writes[KeyFigure]
}
