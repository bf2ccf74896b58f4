/*
 * Turns a SQL result row into a share count and an optional label.
 */
package domain.output

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class PointShared(nbShared: Int, sharedLabel: Option[String])

object PointShared {
  implicit val parser: RowParser[PointShared] =
    // Columns are read by position, count first and label second, so the query's column order
    // matters; a NULL label becomes None.
    get[Int](1) ~ get[Option[String]](2) map {
      case nbShared ~ sharedLabel =>
        PointShared(nbShared, sharedLabel)
    }
}
