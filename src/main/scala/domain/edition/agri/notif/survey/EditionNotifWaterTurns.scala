/*
 * Holds the weekly water turn of one pump on a point: location fields, seven day cells and a
 * comment. Rows are read by column position from a query result and serialised to JSON.
 */
package domain.edition.agri.notif.survey

import anorm.SqlParser._
import anorm._
import play.api.libs.json.{Format, Json}

/**
 * The water turn of one pump of a point over the seven days of the week.
 */
case class EditionNotifWaterTurns(idPoint: Option[String],
                                  codePump: Option[String],
                                  droughtSector: Option[String],
                                  city: Option[String],
                                  parcel: Option[String],
                                  uges: Option[String],
                                  day1: Option[String],
                                  day2: Option[String],
                                  day3: Option[String],
                                  day4: Option[String],
                                  day5: Option[String],
                                  day6: Option[String],
                                  day7: Option[String],
                                  comment: Option[String])

object EditionNotifWaterTurns {
  // Columns are read by 1-based position, in the order of NotifEdition.getWaterTurns.
  val parser: RowParser[EditionNotifWaterTurns] = {
    // All fourteen columns are read as nullable text, so a NULL gives None and a non-text column
    // makes parsing fail. Columns 7 to 13 are the seven days in order.
    get[Option[String]](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) map {
      // The pattern binds results in column order. day1 is the seventh column, and comment is the
      // fourteenth and last.
      case idPoint ~ codePump ~ droughtSector ~ city ~ parcel ~ uges ~ day1 ~ day2 ~ day3 ~ day4 ~ day5 ~ day6 ~ day7 ~
        comment =>
        EditionNotifWaterTurns(idPoint, codePump, droughtSector, city, parcel, uges, day1, day2, day3, day4, day5, day6,
          day7, comment)
    }
  }

  /**
   * The macro-derived Format uses field names as JSON keys and omits None fields on write.
   */
  implicit val format: Format[EditionNotifWaterTurns] = Json.format[EditionNotifWaterTurns]
}
