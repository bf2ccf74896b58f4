/*
 * Holds an optional letter and an optional survey, both None by default, and gives the pair a Play
 * JSON format.
 */
package domain.edition.agri

import ai.x.play.json.Jsonx
import play.api.libs.json.Format

case class EditionNotif(
    letter: Option[notif.EditionLetter] = None,
    survey: Option[notif.EditionNotifSurvey] = None
)

object EditionNotif {
  /**
   * Jsonx builds this Format from the case class fields at compile time.
   */
  implicit val format: Format[EditionNotif] = Jsonx.formatCaseClass[EditionNotif]
}
