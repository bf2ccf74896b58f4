/*
 * Normalizes an optional threshold type, either to a numeric code string or to one of two labels;
 * in both methods None stays None.
 */
package utils

object ThresholdUtil {

  def getThresholdType(th: Option[String]): Option[String] = {
    th match {
      case Some(thType) =>
        Some(thType match {
          case "SEUILS.RESULTATS"       => "2"
          case "2"                      => "2"
          case "1"                      => "1"
          case "3"                      => "3"
          // Any unlisted value, such as "4" or an empty string, becomes "0" and never None.
          case _                        => "0"
        })
      case None => None
    }
  }

  def getThresholdTypeChar(th: Option[String]): Option[String] = {
    th match {
      case Some(thType) =>
        thType match {
          case "SEUILS.RESULTATS"       => Some("SEUILS.RESULTATS")
          case "2"                      => Some("SEUILS.RESULTATS")
          // For example, "1" or "3" gives Some("SEUILS"); only "2" and the full label give the
          // results label.
          case _                        => Some("SEUILS")
        }
      case None => None
    }
  }

}
