/*
 * Holds a station's x/y position, keyed by a numeric station id, with an optional projection
 * value.
 */
package model

case class Location(stationId: Double, projection: Option[Double], x: Double, y: Double)
