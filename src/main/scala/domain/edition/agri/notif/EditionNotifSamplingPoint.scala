/*
 * Copies a NotifSamplingPoint read from the database into the display form used by the
 * notification. The only change is how the depth is written.
 */
package domain.edition.agri.notif

import play.api.libs.json.{Format, Json}

/**
 * A sampling point as the notification shows it: the depth is written with a decimal comma.
 */
case class EditionNotifSamplingPoint(idPoint: Option[String],
                                     namePoint: Option[String],
                                     city: Option[String],
                                     parcelCode: Option[String],
                                     typeAndNature: Option[String],
                                     watershed: Option[String],
                                     depth: Option[String],
                                     uges: Option[String],
                                     status: Option[String],
                                     tankIds: Option[String],
                                     tankTypes: Option[String],
                                     tankCapacities: Option[String],
                                     tankShared: Option[String]) {

  /**
   * Every field is copied unchanged except depth. The Double becomes text with its decimal dot
   * replaced by a comma, e.g. 45.5 becomes "45,5" and 12.0 becomes "12,0".
   */
  def this(point: NotifSamplingPoint) =
    this(point.idPoint, point.namePoint, point.city, point.parcelCode, point.typeAndNature, point.watershed,
      point.depth.map(_.toString.replace('.', ',')), point.uges, point.status, point.tankIds, point.tankTypes,
      point.tankCapacities, point.tankShared)
}

object EditionNotifSamplingPoint {
  /**
   * The macro-derived Format uses field names as JSON keys and omits None fields on write.
   */
  implicit val format: Format[EditionNotifSamplingPoint] = Json.format[EditionNotifSamplingPoint]
}
