/*
 * Turns SQL result rows into Aquifer values with an Anorm row parser.
 */
package model

import anorm._
import anorm.SqlParser._

case class Aquifer(
  codePiezo: Double,
  codeAquifer: Double,
  name: Option[String],
  margatCode : Option[String],
  comment : Option[String]
)

object Aquifer {
 val parser: RowParser[Aquifer] = {
   get[Double]("codepiezometre") ~
   get[Double]("codeaquifere") ~
   get[Option[String]]("libelle") ~
   get[Option[String]]("codemargat") ~
   get[Option[String]]("commentaire") map {
    // Pattern order must match the chained get calls; null text columns arrive as None.
    case cp~ca~l~cm~c => Aquifer(cp,ca, l, cm, c)
   }
 }
}
