/*
 * Immutable pairing of a piezometer id with an aquifer id, compared field by field.
 */
package model

case class PiezometerAquiferLink(idPiezo: Double, idAquifer: Double)
