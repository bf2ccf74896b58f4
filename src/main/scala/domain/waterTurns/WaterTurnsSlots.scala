/*
 * Reads rows of agri_tour_eau_plages with an anorm parser and converts them to and from JSON.
 */
package domain.waterTurns

import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * The time slots of a year's water turns (agri_tour_eau_plages), e.g. "8-12/14-18".
 */
case class WaterTurnsSlots(id: Long, year: Option[Int], slots: Option[String])

object WaterTurnsSlots {
  implicit val format: Format[WaterTurnsSlots] = Jsonx.formatCaseClass[WaterTurnsSlots]

  val parser: RowParser[WaterTurnsSlots] = {
    // idplage must be a non-null Long, while a NULL year or slot string gives None.
    get[Long]("idplage") ~
      get[Option[Int]]("annee") ~
      get[Option[String]]("plages") map {
      case id ~ year ~ slots => WaterTurnsSlots(id, year, slots)
    }
  }
}
