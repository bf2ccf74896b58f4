package model

import fr.belrabex.daeau.iaeau.model.IAVal
import org.joda.time.DateTime
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Json, OWrites}

/**
 * Whether the result of a parameter at a qualitometer on a date is an outlier, as the IA chain gives it: 1 when it
 * is, 0 when it is not, none when it cannot tell.
 */
case class OutlierResult(stationId: Double, date: DateTime, parameter: String, outlier: Option[Double])

object OutlierResult {
  def toResult(stationId: Double, date: DateTime, parameterCode: String, cell: IAVal): OutlierResult =
    OutlierResult(stationId, date, parameterCode, cell.value)

  implicit val writes: OWrites[OutlierResult] = Json.writes[OutlierResult]
}
