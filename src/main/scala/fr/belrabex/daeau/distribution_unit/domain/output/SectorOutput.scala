package fr.belrabex.daeau.distribution_unit.domain.output

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
  * Sector of a distribution unit
  *
  * @param distributionUnitId Distribution unit id (codeinstallation)
  * @param sectorId           Sector id (codesecteur)
  * @param name               Sector name
  * @param comment            Sector comment
  */
case class SectorOutput(distributionUnitId: Long,
                        sectorId: Long,
                        name: Option[String],
                        comment: Option[String]
                       )

object SectorOutput {
  val parser: RowParser[SectorOutput] = {
    get[Long]("codeinstallation") ~ get[Long]("codesecteur") ~ get[Option[String]]("libelle") ~
      get[Option[String]]("commentaire") map {
      case distributionUnitId ~ sectorId ~ name ~ comment => SectorOutput(distributionUnitId, sectorId, name, comment)
    }
  }
}
