/*
 * Gives stations of four types one common shape for model files, through implicit conversions in
 * the companion. Each conversion sets stationType to its constant from StationTypeConstants. The
 * two toStationModelExport overloads have no body of their own and rely on those conversions being
 * in scope.
 */
package domain.modelExport

import constants.StationTypeConstants
import fr.belrabex.daeau.hydrometry.model.HydrologicalStation
import fr.belrabex.daeau.piezometry.model.Piezometer
import fr.belrabex.daeau.pluviometry.model.Pluviometer
import fr.belrabex.daeau.quality.model.Qualitometer

import scala.language.implicitConversions

/** A station of any type, as the model files show it; stationType is one of StationTypeConstants. */
case class StationModelExport(id: Double, stationCode: String, name: Option[String], stationType: String,
                              townCode: Option[String], xCoordinate: Option[Double], yCoordinate: Option[Double]) {
  def code(): String = stationCode
}

object StationModelExport {
  implicit def fromPiezometer(p: Piezometer): StationModelExport =
    StationModelExport(p.id, p.code, p.name, StationTypeConstants.STATION_TYPE_PIEZOMETER, p.townCode, p.x, p.y)

  implicit def fromQualitometer(q: Qualitometer): StationModelExport =
    StationModelExport(q.id, q.code, q.name, StationTypeConstants.STATION_TYPE_QUALITOMETER, q.townCode, q.x, q.y)

  implicit def fromPluviometer(p: Pluviometer): StationModelExport =
    // Pluviometer and hydrological station codes are optional and become "" when absent, while
    // piezometer and qualitometer codes are used as they stand.
    StationModelExport(p.id, p.code.getOrElse(""), p.name, StationTypeConstants.STATION_TYPE_PLUVIOMETER, p.townCode, p.x, p.y)

  implicit def fromHydrologicalStation(h: HydrologicalStation): StationModelExport =
    StationModelExport(h.id, h.code.getOrElse(""), h.name, StationTypeConstants.STATION_TYPE_HYDROMETER, h.townCode, h.x, h.y)

  /**
   * The expected result type makes the compiler apply fromQualitometer here, and fromPiezometer in
   * the overload below.
   */
  def toStationModelExport(q: Qualitometer): StationModelExport = q

  def toStationModelExport(p: Piezometer): StationModelExport = p
}
