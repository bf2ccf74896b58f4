/*
 * Parses strings into optional numbers, turning a NumberFormatException into None instead of
 * throwing.
 */
package utils

object FunctionUtil {

  def toInt(s: String): Option[Int] = {
    try {
      Some(s.toInt)
    } catch {
      case e: NumberFormatException => None
    }
  }

  def toDouble(s: String): Option[Double] = {
    try {
      Some(s.toDouble)
    } catch {
      case e: NumberFormatException => None
    }
  }

}
