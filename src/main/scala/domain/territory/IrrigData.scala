/*
 * Builds one week's data record for a station and converts it both to JSON and from SQL result
 * rows. The companion object supplies a Play JSON format and an Anorm row parser that both produce
 * the same case class.
 */
package domain.territory

import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * Only week has no default, so callers can build partial records; dataType falls back to -1 when
 * not given.
 */
case class IrrigData(
                      week: Int,
                      stationType: Option[Long] = None,
                      stationId: Option[Long] = None,
                      dataType: Int = -1,
                      value: Option[Double] = None,
                      stringValue: Option[String] = None,
                      dateUsed: Option[DateTime] = None,
                      ipsColor: Option[String] = None,
                      ipsTrend: Option[String] = None,
                      ipsTooltip: Option[String] = None,
                      thresholdColor: Option[String] = None,
                      thresholdTooltip: Option[String] = None,
                      isPredict: Option[Boolean] = None
                    )

object IrrigData {

  import anorm.SqlParser._

  // Reads collect the errors of all fields; writes leave out fields that are null
  implicit val format: Format[IrrigData] = Jsonx.formatCaseClass[IrrigData]

  /**
   * Columns are read by 1-based position, not by name, so the query must return these thirteen
   * columns in exactly this order. If two columns of the same type are swapped, the fields are
   * filled wrongly and no error is raised.
   */
  val parser: RowParser[IrrigData] = {

    // week and dataType (column 4) are read as non-optional Int, so a NULL in either makes the row
    // fail to parse instead of giving None.
    get[Int](1) ~
      get[Option[Long]](2) ~
      get[Option[Long]](3) ~
      get[Int](4) ~
      get[Option[Double]](5) ~
      get[Option[String]](6) ~
      get[Option[DateTime]](7) ~
      get[Option[String]](8) ~
      get[Option[String]](9) ~
      get[Option[String]](10) ~
      get[Option[String]](11) ~
      get[Option[String]](12) ~
      get[Option[Boolean]](13) map {
      case
          week ~
          stationType ~
          stationId ~
          dataType ~
          value ~
          stringValue ~
          dateUsed ~
          ipsColor ~
          ipsTrend ~
          ipsTooltip ~
          thresholdColor ~
          thresholdTooltip ~
          isPredict
      =>
        // The values are passed by position and must follow the case class field order.
        IrrigData(
          week,
          stationType,
          stationId,
          dataType,
          value,
          stringValue,
          dateUsed,
          ipsColor,
          ipsTrend,
          ipsTooltip,
          thresholdColor,
          thresholdTooltip,
          isPredict
        )
    }
  }
}
