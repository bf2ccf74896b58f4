package fr.belrabex.daeau.distribution_unit.domain.input

import play.api.libs.json._

/**
  * Distribution unit to create: its id is given by the database
  *
  * @param code       Distribution unit code (identifiant)
  * @param name       Name
  * @param sectorCode Sector id (codesecteur)
  */
case class DistributionUnitInput(code: String,
                                 name: Option[String],
                                 sectorCode: Option[Long]
                                )

object DistributionUnitInput {
  implicit val distributionUnitInputReads: Reads[DistributionUnitInput] = Json.reads[DistributionUnitInput]
}
