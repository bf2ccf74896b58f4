package fr.belrabex.daeau.distribution_unit.domain

import play.api.libs.json._

/**
  * Distribution unit (aep_udi), as a caller sends it to update it
  *
  * @param id         Distribution unit id (codeinstallation)
  * @param code       Distribution unit code (identifiant)
  * @param name       Name
  * @param sectorCode Sector id (codesecteur)
  */
case class DistributionUnit(id: Int,
                            code: String,
                            name: Option[String],
                            sectorCode: Option[Long]
                           )

object DistributionUnit {
  implicit val distributionUnitReads: Reads[DistributionUnit] = Json.reads[DistributionUnit]

  val idRead: Reads[Int] = (JsPath \ "id").read[Int]
}
