package fr.belrabex.daeau.distribution_unit.domain.output

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import play.api.libs.functional.syntax._
import play.api.libs.json._

/**
  * Distribution unit (aep_udi) for output
  *
  * @param id         Distribution unit id (codeinstallation)
  * @param code       Distribution unit code (identifiant)
  * @param name       Name
  * @param sectorCode Sector id (codesecteur)
  */
case class DistributionUnitOutput(id: Int,
                                  code: String,
                                  name: Option[String],
                                  sectorCode: Option[Long]
                                 )

object DistributionUnitOutput {
  implicit val distributionUnitOutputWrites: Writes[DistributionUnitOutput] = Json.writes[DistributionUnitOutput]

  val parser: RowParser[DistributionUnitOutput] = {
    get[Long]("codeinstallation") ~ get[String]("identifiant") ~ get[Option[String]]("nom") ~
      get[Option[Long]]("codesecteur") map {
      case id ~ code ~ name ~ sectorCode => DistributionUnitOutput(id.toInt, code, name, sectorCode)
    }
  }

  val distributionUnitIdUserReads: Reads[(String, Int)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Int]
    ).tupled

  val idRead: Reads[Int] = (JsPath \ "id").read[Int]
}
