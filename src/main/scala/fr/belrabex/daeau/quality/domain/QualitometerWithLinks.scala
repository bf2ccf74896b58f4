package fr.belrabex.daeau.quality.domain

import fr.belrabex.daeau.quality.model.Qualitometer
import play.api.libs.json.{Json, Reads}

/**
 * A qualitometer with its links: the ids of its networks and the codes of its water masses (None: links left as they are).
 */
case class QualitometerWithLinks(qualitometer: Qualitometer, link_networks: Option[Seq[Int]] = None,
                                 link_watermasses: Option[Seq[String]] = None)

object QualitometerWithLinks {
  implicit val reads: Reads[QualitometerWithLinks] = Json.reads[QualitometerWithLinks]
}
