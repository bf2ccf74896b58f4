/*
 * Immutable record of four Double measurements tied to one Aquifer.
 */
package model

case class Crepins(startLevel: Double, endLevel: Double, roof: Double, basement: Double, aquifer: Aquifer)
