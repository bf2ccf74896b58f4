/*
 * Holds a volume record for a unit and its sub-unit, with a JSON format and an Anorm parser
 * building it from a SQL row.
 */
package domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.json.Format
import ai.x.play.json.Jsonx

case class VolumeManagementUnit(
                            idUge: Option[String],
                            nameUge: Option[String],
                            idSubUge: Option[String],
                            nameSubUge: Option[String],
                            volume: Option[Double],
                            tanks: Option[Double] = None)

object VolumeManagementUnit  {
  implicit val volumesSurveysFormat: Format[VolumeManagementUnit] = Jsonx.formatCaseClass[VolumeManagementUnit]
  val parser: RowParser[VolumeManagementUnit] = {
    // Columns are read by position 1 to 6, so the query must select them in this order; a NULL
    // column yields None.
    get[Option[String]](1) ~
      get[Option[String]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[Double]](5) ~
      get[Option[Double]](6) map {
      case idUge  ~ nameUge ~ idSubUge ~ nameSubUge ~ volume ~ tanks =>
        VolumeManagementUnit(idUge, nameUge, idSubUge, nameSubUge, volume, tanks)
    }
  }
}
