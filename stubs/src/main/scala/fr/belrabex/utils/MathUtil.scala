// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

import scala.math.BigDecimal.RoundingMode

/** Rounding, half away from zero. */
object MathUtil {

  /** value rounded to precision decimals: roundAt(1, 2.25) gives 2.3. NaN and infinities stay. */
  def roundAt(precision: Int, value: Double): Double =
    if (value.isNaN || value.isInfinity) value
    else BigDecimal(value).setScale(precision, RoundingMode.HALF_UP).toDouble

  /** value rounded to 2 decimals. */
  def roundAt2(value: Double): Double = roundAt(2, value)

  /** The value, when there is one, rounded to 2 decimals. */
  def roundAt2(value: Option[Double]): Option[Double] = value.map(roundAt2)
}
