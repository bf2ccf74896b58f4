package fr.belrabex.daeau.station.links.contributor

import play.api.libs.json.{JsPath, Json, OWrites, Reads}

/** The producers of the operations of a qualitometer. */
case class QualitometerProducers(id: Double, producers: Seq[Double])

object QualitometerProducers {
  implicit val writes: OWrites[QualitometerProducers] = Json.writes[QualitometerProducers]

  /** Reads the qualitometer ids of {"ids": [...]}. */
  val qualitometerProducersReads: Reads[Seq[Double]] = (JsPath \ "ids").read[Seq[Double]]
}
