package domain.edition.agri.notif.survey

import play.api.libs.json.{Format, Json}

/**
 * The hour slots of a water turn, e.g. "8h-12h | 14h-18h".
 */
case class EditionNotifHoursPlages(hours: Option[String])

object EditionNotifHoursPlages {
  implicit val format: Format[EditionNotifHoursPlages] = Json.format[EditionNotifHoursPlages]
}
