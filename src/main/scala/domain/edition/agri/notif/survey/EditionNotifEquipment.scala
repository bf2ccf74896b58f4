/*
 * Pairs a NotifEquipment with twelve monthly volumes, January to December, and serialises them as
 * one JSON object. The point is nested under the equipment key.
 */
package domain.edition.agri.notif.survey

import play.api.libs.json.{Format, Json}

/**
 * A point of the notification with its volume summed month by month over its usages.
 */
case class EditionNotifEquipment(equipment: NotifEquipment,
                                 jan: Option[Double],
                                 feb: Option[Double],
                                 mar: Option[Double],
                                 apr: Option[Double],
                                 may: Option[Double],
                                 jun: Option[Double],
                                 jul: Option[Double],
                                 aug: Option[Double],
                                 sep: Option[Double],
                                 oct: Option[Double],
                                 nov: Option[Double],
                                 dec: Option[Double])

object EditionNotifEquipment {
  /**
   * This derivation needs NotifEquipment's implicit Format for the nested field. A month whose
   * value is None is left out of the JSON.
   */
  implicit val format: Format[EditionNotifEquipment] = Json.format[EditionNotifEquipment]
}
