package domain

import anorm._
import anorm.SqlParser._

/**
  * Format threshold
  *
  * @param parameter Concerned parameter
  * @param min       Min value
  * @param max       Max value
  */
case class ThresholdFormatConformity(parameter: Option[String],
                                     min: Option[Double],
                                     max: Option[Double]
                                    )

object ThresholdFormatConformity {
  val parser: RowParser[ThresholdFormatConformity] = {
    // A NULL column yields None rather than failing the row; an absent column fails it.
    get[Option[String]]("codeparametre") ~
      get[Option[Double]]("seuil1") ~
      get[Option[Double]]("seuil2") map {
      // Values bind in the order of the columns above.
      case parameter ~ min ~ max =>
        ThresholdFormatConformity(parameter, min, max)
    }
  }
}
