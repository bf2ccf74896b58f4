/*
 * Groups the header values of a notification and its five optional tables into one JSON document.
 * The tables are sampling points, equipment, repartitions, water turns and hour slots.
 */
package domain.edition.agri.notif

import ai.x.play.json.Jsonx
import domain.edition.agri.notif.survey.{EditionNotifEquipment, EditionNotifHoursPlages, EditionNotifRepartition, EditionNotifWaterTurns}
import play.api.libs.json.Format

/**
 * The body of a notification: the survey's heading and the tables of the exploitation.
 */
case class EditionNotifSurvey(subtitle: Option[String],
                              lowWaterPeriod: Option[String],
                              irrigator: Option[String],
                              year: Option[Int],
                              authorizationDate: Option[String],
                              link_samplingPoints: Option[Seq[EditionNotifSamplingPoint]],
                              link_equipments: Option[Seq[EditionNotifEquipment]],
                              link_repartitions: Option[Seq[EditionNotifRepartition]],
                              link_waterTurns: Option[Seq[EditionNotifWaterTurns]],
                              link_hoursPlages: Option[Seq[EditionNotifHoursPlages]])

object EditionNotifSurvey {
  /**
   * Jsonx.formatCaseClass derives the Format. The keys keep the field names, link_ prefix
   * included, and each table needs its element type's implicit Format.
   */
  implicit val format: Format[EditionNotifSurvey] = Jsonx.formatCaseClass[EditionNotifSurvey]
}
