package qesout

import anorm.Column

package object model {

  /**
   * The Qesout rows are only written out as text, so any non-null column value is read as its
   * text, whatever its SQL type; a whole double loses its decimals (55.0 gives "55", 12.5 gives
   * "12.5").
   */
  implicit val textColumn: Column[Option[String]] = Column.columnToOption(Column.nonNull[String] { (value, _) =>
    value match {
      case d: java.lang.Double if d % 1 == 0 => Right(d.longValue.toString)
      case other => Right(other.toString)
    }
  })
}
