/*
 * Reads one point of the exploitation from a 26-column query result and serialises it to JSON. The
 * row carries the point's pumps, authorised flow and volumes, location, sectors, usages with
 * cultures and surfaces, tanks and monthly usage repartitions. Every column is an Option, so NULLs
 * become None. EditionNotifEquipment nests this record next to its monthly volumes.
 */
package domain.edition.agri.notif.survey

import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm._
import play.api.libs.json.Format

/**
 * One point of the exploitation with its pumps, volumes, usages and tanks, as
 * NotifEdition.getEquipments selects it. usagesMonths holds the usages' repartitions, separated by
 * " / ".
 */
case class NotifEquipment(pumps: Option[String],
                          idPoint: Option[String],
                          namePoint: Option[String],
                          typeAndNature: Option[String],
                          authorizedFlow: Option[Double],
                          volume: Option[Double],
                          lowWaterVolume: Option[Double],
                          city: Option[String],
                          parcel: Option[String],
                          resourceOrFlow: Option[String],
                          droughtSector: Option[String],
                          uge: Option[String],
                          subUge: Option[String],
                          usages: Option[String],
                          cultures: Option[String],
                          surface: Option[Double],
                          surfaces: Option[String],
                          irrigationModes: Option[String],
                          tankIds: Option[String],
                          tankTypes: Option[String],
                          tankCapacity: Option[Double],
                          tankShared: Option[String],
                          usagesMonths: Option[String],
                          cityCode: Option[String],
                          parcelNumber: Option[String],
                          section: Option[String])

object NotifEquipment {
  // Columns are read by 1-based position, in the order of the query.
  val parser: RowParser[NotifEquipment] = {
    // Columns 5, 6, 7, 16 and 21 are read as nullable Doubles: authorised flow, volume, low-water
    // volume, surface and tank capacity. All other columns are nullable text. A query returning
    // another type at one of these positions makes parsing fail.
    get[Option[String]](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[Double]](5) ~
      get[Option[Double]](6) ~
      get[Option[Double]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[Double]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[Double]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) map {
      // The pattern binds the 26 results in column order, from pumps at column 1 to section at
      // column 26. A column added to the query needs the same position in the parser, this pattern
      // and the constructor call.
      case pumps ~ idPoint ~ namePoint ~ typeAndNature ~ authorizedFlow ~ volume ~ lowWaterVolume ~ city ~ parcel ~
        resourceOrFlow ~ droughtSector ~ uge ~ subUge ~ usages ~ cultures ~ surface ~ surfaces ~ irrigationModes ~
        tankIds ~ tankTypes ~ tankCapacity ~ tankShared ~ usagesMonths ~ cityCode ~ parcelNumber ~ section =>
        // surface holds a single number while surfaces holds text. The two are kept as separate
        // fields and neither is derived from the other here.
        NotifEquipment(pumps, idPoint, namePoint, typeAndNature, authorizedFlow, volume, lowWaterVolume, city, parcel,
          resourceOrFlow, droughtSector, uge, subUge, usages, cultures, surface, surfaces, irrigationModes, tankIds,
          tankTypes, tankCapacity, tankShared, usagesMonths, cityCode, parcelNumber, section)
    }
  }

  /**
   * Jsonx.formatCaseClass derives the Format over all 26 fields, using the field names as JSON
   * keys.
   */
  implicit val format: Format[NotifEquipment] = Jsonx.formatCaseClass[NotifEquipment]
}
