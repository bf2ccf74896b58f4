/*
 * Maps a row of lien_qualito_entite_hydro to the link between a qualitometer and a hydrogeological
 * entity.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A qualitometer's link to a hydrogeological entity (lien_qualito_entite_hydro).
 */
case class QualitometerHydrologicalEntityLink(idQualitometer: Double, hydrologicalEntityCode: Option[Int])

object QualitometerHydrologicalEntityLink {

  val parser: RowParser[QualitometerHydrologicalEntityLink] = {
    // The qualitometer code must be non-null, and a null codeentitehydro becomes None.
    get[Double]("codequalitometre") ~
      get[Option[Int]]("codeentitehydro") map {
      case idQualitometer ~ hydrologicalEntityCode => QualitometerHydrologicalEntityLink(idQualitometer, hydrologicalEntityCode)
    }
  }
}
