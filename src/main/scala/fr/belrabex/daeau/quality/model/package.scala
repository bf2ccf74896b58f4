package fr.belrabex.daeau.quality

/** The sampling point of a qualitometer is the one of qualitometres_points, model.QualitometerPoint. */
package object model {
  type QualitometerPoint = _root_.model.QualitometerPoint
  val QualitometerPoint: _root_.model.QualitometerPoint.type = _root_.model.QualitometerPoint
}
