/*
 * Shapes qualitometers for lists: apply keeps a Qualitometer's id, BSS code and name, and writes
 * outputs the keys id, code and name, leaving name out when it is None.
 */
package fr.belrabex.daeau.quality.domain.output

import fr.belrabex.daeau.quality.model.Qualitometer
import play.api.libs.json.{JsPath, Json, OWrites, Reads}

/** A qualitometer in a list. */
case class QualitometerListOutput(id: Double, code: String, name: Option[String])

object QualitometerListOutput {
  implicit val writes: OWrites[QualitometerListOutput] = Json.writes[QualitometerListOutput]

  def apply(qualitometer: Qualitometer): QualitometerListOutput =
    QualitometerListOutput(qualitometer.id, qualitometer.code, qualitometer.name)

  /** Reads the code of {"code"}. */
  val readCode: Reads[String] = (JsPath \ "code").read[String]
}
