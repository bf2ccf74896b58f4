/*
 * Reads an aep_installations row into an AEPModel, where codeinstallation becomes id and
 * identifiant becomes code; every column except codeinstallation may be null and becomes None.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A drinking water (AEP) installation of aep_installations. */
case class AEPModel(id: Long, code: Option[String], name: Option[String], townCode: Option[String],
                    x: Option[Double], y: Option[Double])

object AEPModel {
  val parser: RowParser[AEPModel] = {
    get[Long]("codeinstallation") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") ~
      get[Option[String]]("codecommune") ~ get[Option[Double]]("x") ~ get[Option[Double]]("y") map {
      case id ~ code ~ name ~ townCode ~ x ~ y => AEPModel(id, code, name, townCode, x, y)
    }
  }
}
