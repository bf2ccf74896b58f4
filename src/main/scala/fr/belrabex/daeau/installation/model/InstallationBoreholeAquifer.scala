/*
 * Turns one Anorm result row into a record of an installation id with an optional field mode and
 * aquifer.
 */
package fr.belrabex.daeau.installation.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class InstallationBoreholeAquifer(
  installationId          : Int,
  fieldMode               : Option[Double],
  aquifer                 : Option[Int]
)

object InstallationBoreholeAquifer {
  val parser: RowParser[InstallationBoreholeAquifer] = {
    // A NULL codeinstallation fails the row, while NULL in the other two columns becomes None.
    get[Int]("codeinstallation") ~
    get[Option[Double]]("modegisement") ~
      get[Option[Int]]("codeaquifere") map {
      case installationId ~ fieldMode ~ aquifer =>
        InstallationBoreholeAquifer(installationId, fieldMode, aquifer)
    }
  }
}
