/*
 * Immutable value holding one piezometer's altitude and the dates it applies to; equality compares
 * every field.
 */
package model

import org.joda.time.DateTime

case class PiezometerAltimetrySystem(idPiezo: Double, natureCode: Int, startDate: DateTime, endDate: Option[DateTime],
                                     altitude: Double, altimetrySystemId: Option[Int], productionMode: Option[Int],
                                     comment: Option[String])
