/*
 * Maps an etats row to a QualityState and writes it as a JSON object with the fields id, name and
 * stateType.
 */
package fr.belrabex.daeau.quality.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.{Json, OWrites}

/** A quality state (etats) that a qualitometer may be given. */
case class QualityState(id: Int, name: Option[String], stateType: Option[String])

object QualityState {
  val parser: RowParser[QualityState] = {
    // A NULL codeetat fails the row, while nom and typeetat become None.
    get[Int]("codeetat") ~ get[Option[String]]("nom") ~ get[Option[String]]("typeetat") map {
      case id ~ name ~ stateType => QualityState(id, name, stateType)
    }
  }

  implicit val writes: OWrites[QualityState] = Json.writes[QualityState]
}
