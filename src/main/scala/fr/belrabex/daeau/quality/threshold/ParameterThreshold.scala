package fr.belrabex.daeau.quality.threshold

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * The limits of a parameter within a threshold. threshold1 to threshold4 rise and cut the results
 * into up to five classes.
 */
case class ParameterThreshold(thresholdCode: Int, parameterCode: Option[String], unit: Option[String],
                              threshold1: Option[Double], threshold2: Option[Double], threshold3: Option[Double],
                              threshold4: Option[Double])

object ParameterThreshold {
  val parser: RowParser[ParameterThreshold] = {
    get[Int]("codeseuil") ~
      get[Option[String]]("codeparametre") ~
      get[Option[String]]("codeunite") ~
      get[Option[Double]]("seuil1") ~
      get[Option[Double]]("seuil2") ~
      get[Option[Double]]("seuil3") ~
      get[Option[Double]]("seuil4") map {
      case thresholdCode ~ parameterCode ~ unit ~ threshold1 ~ threshold2 ~ threshold3 ~ threshold4 =>
        ParameterThreshold(thresholdCode, parameterCode, unit, threshold1, threshold2, threshold3, threshold4)
    }
  }
}
