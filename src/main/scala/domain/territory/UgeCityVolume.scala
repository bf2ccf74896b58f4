/*
 * Holds one city's volume figures, each possibly absent, and maps them to and from JSON and from a
 * SQL result row. The row parser reads six columns by position into the fields in declared order.
 */
package domain.territory

import ai.x.play.json.Jsonx
import anorm.~
import anorm.{RowParser, SqlParser}
import play.api.libs.json._

case class UgeCityVolume(
  inseeCode: Option[String],
  cityName: Option[String],
  requestedVolumes: Option[Double],
  attributedVolumes: Option[Double],
  authorizedVolumes: Option[Double],
  consumedVolumes: Option[Double]
)

object UgeCityVolume {
  implicit val format = Jsonx.formatCaseClass[UgeCityVolume]

  val parser: RowParser[UgeCityVolume] = {
    // Anorm reads these columns by 1-based position, not by name, so the query's select list must
    // keep this order. A NULL column becomes None.
    SqlParser.get[Option[String]](1) ~
    SqlParser.get[Option[String]](2) ~
    SqlParser.get[Option[Double]](3) ~
    SqlParser.get[Option[Double]](4) ~
    SqlParser.get[Option[Double]](5) ~
    SqlParser.get[Option[Double]](6) map {
      case inseeCode ~ cityName ~ requestedVolumes ~ attributedVolumes ~ authorizedVolumes ~ consumedVolumes =>
        UgeCityVolume(inseeCode, cityName, requestedVolumes, attributedVolumes, authorizedVolumes, consumedVolumes)
    }
  }
}
