package model.bookmark

import anorm.SqlParser.get
import anorm.RowParser

/** A row of piezometres_info_geo, the geologic information of a borehole. */
case class PiezoInfoGeo(idPiezo: Double)

object PiezoInfoGeo {
  val parser: RowParser[PiezoInfoGeo] = get[Double]("codepiezometre").map(PiezoInfoGeo(_))
}
