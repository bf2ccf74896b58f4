/*
 * Pairs an installation code with a usage code, built from an Anorm row and converted to and from
 * JSON.
 */
package fr.belrabex.daeau.installation.model

import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.~
import play.api.libs.json.Format

case class InstallationBoreholeUsage(installationId : Int, usage: Int)

object InstallationBoreholeUsage {
  /**
   * Both columns must hold non-null integers, otherwise the row fails to parse.
   */
  val parser = get[Int]("codeinstallation") ~ get[Int]("codeusage") map {
    case installationId ~ usage =>
      InstallationBoreholeUsage(installationId, usage)
  }
  /**
   * Neither field has a default, so JSON without either key fails to read.
   */
  implicit val format: Format[InstallationBoreholeUsage] = Jsonx.formatCaseClassUseDefaults[InstallationBoreholeUsage]
}
