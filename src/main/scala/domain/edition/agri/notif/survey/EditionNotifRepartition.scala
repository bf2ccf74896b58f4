/*
 * Holds one link between a point, a pump and a meter of the exploitation, each share given as
 * text. Rows are read by column position from a query result and then serialised to JSON.
 */
package domain.edition.agri.notif.survey

import anorm.SqlParser._
import anorm._
import play.api.libs.json.{Format, Json}

/**
 * One point, pump and meter of the exploitation, with the share of each link.
 */
case class EditionNotifRepartition(idPoint: Option[String],
                                   namePoint: Option[String],
                                   city: Option[String],
                                   idPump: Option[String],
                                   naturePump: Option[String],
                                   category: Option[String],
                                   flows: Option[String],
                                   parcelCode: Option[String],
                                   repartitionPump: Option[String],
                                   idCounter: Option[String],
                                   typeCounter: Option[String],
                                   installationDate: Option[String],
                                   readingCoefficient: Option[Double],
                                   repartitionCounter: Option[String],
                                   cityCode: Option[String],
                                   parcel: Option[String],
                                   section: Option[String])

object EditionNotifRepartition {
  // Columns are read by 1-based position, in the order of NotifEdition.getRepartitions.
  val parser: RowParser[EditionNotifRepartition] = {
    // Columns 1 to 12 and 14 to 17 are nullable text, and only column 13, the meter's reading
    // coefficient, is a nullable Double. The query must keep exactly this order, because a shifted
    // column lands in the wrong field without any error if both are text.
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
      get[Option[Double]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) map {
      // The pattern names the seventeen results in column order. idPump and the point fields come
      // first, then the pump share, then the meter fields, then cityCode, parcel and section.
      case idPoint ~ namePoint ~ city ~ idPump ~ naturePump ~ category ~ flows ~ parcelCode ~ repartitionPump ~
        idCounter ~ typeCounter ~ installationDate ~ readingCoefficient ~ repartitionCounter ~ cityCode ~ parcel ~ section =>
        // Adding or moving a column means changing the parser chain, this pattern and this call
        // together, keeping the same position in each.
        EditionNotifRepartition(idPoint, namePoint, city, idPump, naturePump, category, flows, parcelCode, repartitionPump,
          idCounter, typeCounter, installationDate, readingCoefficient, repartitionCounter, cityCode, parcel, section)
    }
  }

  /**
   * The macro-derived Format uses field names as JSON keys and omits None fields on write.
   */
  implicit val format: Format[EditionNotifRepartition] = Json.format[EditionNotifRepartition]
}
