/*
 * Holds one altimetry system record and builds it from a SQL result row with Anorm; only the start
 * date must be non-null for parsing to succeed.
 */
package model

import org.joda.time.DateTime
import anorm._
import anorm.SqlParser._

case class AltimetrySystem(
  label: Option[String],
  altitude: Option[Double],
  comment: Option[String],
  startDate: DateTime
)
object AltimetrySystem {
  val parser: RowParser[AltimetrySystem] = {
    get[Option[String]]("libelle") ~
    get[Option[Double]]("altitude") ~
    get[Option[String]]("commentaire") ~
    get[DateTime]("datedebut") map {
      // Bound by position, in chain order, so reordering the columns above means reordering this
      // pattern too.
      case libelle~altitude~comment~datedebut =>
        AltimetrySystem(libelle, altitude, comment, datedebut)
    }
  }
}
