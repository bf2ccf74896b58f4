package domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A station's id and name, read from the first two columns of any station table.
 */
case class StationCodeAquadb(id: Int, name: Option[String])

object StationCodeAquadb {

  val parser: RowParser[StationCodeAquadb] = {
    get[Double](1) ~
      get[Option[String]](2) map {
      case id ~ name => StationCodeAquadb(id.toInt, name)
    }
  }
}
