/*
 * Maps a row of agri_restrictions to a restriction level with an anorm parser, and converts that
 * level to and from JSON with Jsonx.
 */
package domain.waterTurns

import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format

/**
 * A restriction level of the water turns (agri_restrictions). The day strings of agri_tour_eau
 * hold these levels.
 */
case class WaterTurnsRestriction(id: Option[Long],
                                 level: Option[Int],
                                 label: Option[String],
                                 description: Option[String],
                                 comment: Option[String],
                                 color: Option[String])

object WaterTurnsRestriction {
  implicit val format: Format[WaterTurnsRestriction] = Jsonx.formatCaseClass[WaterTurnsRestriction]

  val parser: RowParser[WaterTurnsRestriction] = {
    // Each column is read as an Option, so a NULL value gives None rather than a parse error. A
    // column missing from the result set still fails the row.
    get[Option[Long]]("id") ~
      get[Option[Int]]("niveau") ~
      get[Option[String]]("libelle") ~
      get[Option[String]]("description") ~
      get[Option[String]]("commentaire") ~
      get[Option[String]]("couleur") map {
      // The pattern binds values in the same order as the get calls above, so a column added there
      // must be added here in the same place.
      case id ~ level ~ label ~ description ~ comment ~ color =>
        WaterTurnsRestriction(id, level, label, description, comment, color)
    }
  }
}
