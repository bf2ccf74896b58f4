package fr.belrabex.daeau.agri_mobile.links.declaration.volume

import play.api.libs.json.{Json, Reads}

/**
 * The volumes given to a requested usage (agri_prel_usages_previ.idusageprevi) when its
 * declaration is validated.
 */
case class DeclarationVolumes(idProvisionalUsage: Long, attributedVolume: Option[Double],
                              attributedLowWaterVolume: Option[Double], authorizedVolume: Option[Double],
                              authorizedLowWaterVolume: Option[Double])

object DeclarationVolumes {
  implicit val reads: Reads[DeclarationVolumes] = Json.reads[DeclarationVolumes]
}
