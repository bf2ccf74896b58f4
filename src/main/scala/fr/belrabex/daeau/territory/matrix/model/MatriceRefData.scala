package fr.belrabex.daeau.territory.matrix.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A value of the reference matrix, keyed by culture, department, succession type, drive mode and indicator. */
case class MatriceRefData(cultureId: Long, department: Int, typeSuccession: Int, driveModeId: Int, indicatorId: Int,
                          value: Option[Double])

object MatriceRefData {
  val parser: RowParser[MatriceRefData] = {
    get[Long]("cid") ~
      get[Int]("departement") ~
      get[Int]("type_succession") ~
      get[Int]("mcid") ~
      get[Int]("iid") ~
      get[Option[Double]]("valeur") map {
      case cultureId ~ department ~ typeSuccession ~ driveModeId ~ indicatorId ~ value =>
        MatriceRefData(cultureId, department, typeSuccession, driveModeId, indicatorId, value)
    }
  }
}
