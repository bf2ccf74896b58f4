/*
 * Picks rounded lower and upper Y-axis bounds for a piezometer chart, coarser as the spread of the
 * values grows. getMaxY then raises the upper bound by a fixed pad until it covers the data.
 */
package model.bookmark.piezo

import fr.belrabex.utils.MathUtil

import scala.annotation.tailrec

object PiezoChartScaleUtil {

  def getYAutoScale(values: Seq[Double]): (Double, Double) = {
    if (values.isEmpty)
      (0.0, 0.0)
    else {
      val minY = values.min
      val maxY = values.max
      val diff = maxY - minY
      if (diff < 1)
        (MathUtil.roundAt2(Math.floor(minY*10) / 10), MathUtil.roundAt2(Math.ceil(maxY*10) / 10))
      else if (diff < 5) (Math.floor(minY), Math.ceil(maxY))
      else if (diff < 10) {
        // Snaps the lower bound to a multiple of 5: a minimum of 17 gives 10 plus 5, so 15; a
        // minimum of 12 gives 10.
        val tmpMin = Math.floor(minY / 10) * 10 + (if (minY % 10 > 5) 5 else 0)
        (tmpMin, getMaxY(tmpMin + 10, 10, maxY))
      }
      else {
        val tmpMin = Math.floor(minY / 10) * 10
        // first step larger than the range of the values
        val pad = Seq(10, 20, 40, 50, 80, 100, 120, 150, 200, 250, 400, 500, 800, 1000, 1200, 1400, 1500, 2000, 2500, 5000, 10000, 20000, 50000, 100000, 200000, 500000, 1000000, 2000000, 5000000, 10000000)
                  .find(maxDiff => diff < maxDiff).get
        (tmpMin, getMaxY(tmpMin + pad, pad, maxY))
      }
    }
  }

  @tailrec
  def getMaxY(value: Double, pad: Int, maxValueInData: Double): Double = {
    if (value < maxValueInData)
      getMaxY(value + pad, pad, maxValueInData)
    else
      value
  }
}
