/*
 * Turns a database result row into a LinkedStation: the companion's Anorm parser reads eight
 * nullable columns with French names and copies them, in order, into the English-named fields.
 */
package model

import anorm.{~, RowParser, SqlParser}

case class LinkedStation(productionUnitCode: Option[String], productionUnitName: Option[String],
                         sectorCode: Option[Long], sectorName: Option[String],
                         distributionUnitCode: Option[String], distributionUnitName: Option[String],
                         installationCode: Option[String], installationName: Option[String])

object LinkedStation {
  val parser: RowParser[LinkedStation] = {
      // Every column is read as an Option, so a SQL NULL becomes None rather than failing the row;
      // only secteurCode is numeric (Long).
      SqlParser.get[Option[String]]("uniteProductionCode") ~
      SqlParser.get[Option[String]]("uniteProductionNom") ~
      SqlParser.get[Option[Long]]("secteurCode") ~
      SqlParser.get[Option[String]]("secteurNom") ~
      SqlParser.get[Option[String]]("uniteDistributionCode") ~
      SqlParser.get[Option[String]]("uniteDistributionNom") ~
      SqlParser.get[Option[String]]("installationCode") ~
      SqlParser.get[Option[String]]("installationNom") map {
      // The ~ pattern must follow the parser order above; swapping two String columns would still
      // compile but misassign them.
      case productionUnitCode ~ productionUnitName ~ sectorCode ~ sectorName ~ 
            distributionUnitCode ~ distributionUnitName ~ installationCode ~ installationName =>
        LinkedStation(productionUnitCode, productionUnitName, sectorCode, sectorName, 
          distributionUnitCode, distributionUnitName, installationCode, installationName)
    }
  }
}
