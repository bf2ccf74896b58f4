package util

/**
  * Class of util methods for strings
  */
object StringUtil {

  /**
   * A csv cell: a value holding the separator or a double quote is put in double quotes, with its
   * own double quotes doubled, so "a;b" gives "\"a;b\"".
   */
  def csvCell(value: String): String =
    if (value.contains(";") || value.contains("\"")) "\"" + value.replace("\"", "\"\"") + "\"" else value

  /**
   * Convert a double into an integer string with thousand separators
   *
   * @param chaine value to format
   * @return the formatted value, empty for zero or no value
   */
  def getThousandFormat(chaine: Option[Double]):Option[String] = chaine match {
    case Some(c) => {
      // Both tests match the same values, -0.0 included.
      if (c == 0 || c == 0.0) {
        Some("")
      } else{
        // toInt drops the fraction and caps at the Int range, and the separator follows the
        // default locale. For example 1234567.8 gives "1,234,567" with English settings, and 0.4
        // gives "0".
        Some(f"${c.toInt}%,d")
      }
    }
    // The result is never None.
    case None => Some("")
  }

  /**
   * return Oui or Non
   *
   * @param bool value to convert
   * @return Oui if true, Non otherwise
   */
  def getBooleanYN(bool: Option[Boolean]):Option[String] = bool match {
    case Some(c) => {
      if (c) {
        Some("Oui")
      } else {
        Some("Non")
      }
    }
    // An absent value counts as "Non".
    case None => Some("Non")
  }

  /**
    * Convert a double into an integer string with thousand separators
    *
    * @param chaine value to format
    * @return the formatted value, "0" for zero, empty for no value
    */
  def getThousandFormatNullable(chaine: Option[Double]):Option[String] = chaine match {
    case Some(c) => {
      if (c == 0 || c == 0.0) {
        Some("0")
      } else{
        Some(f"${c.toInt}%,d")
      }
    }
    case None => Some("")
  }

  /**
   * Get the text of the month for a integer (between 1 and 12)
   *
   * @param month month number
   * @return the month name, empty if out of range
   */
  def getMonth(month: Int): String = {
    month match {
      case 1 => "Janvier"
      case 2 => "Février"
      case 3 => "Mars"
      case 4 => "Avril"
      case 5 => "Mai"
      case 6 => "Juin"
      case 7 => "Juillet"
      case 8 => "Août"
      case 9 => "Septembre"
      case 10 => "Octobre"
      case 11 => "Novembre"
      case 12 => "Décembre"
      case _ => ""
    }
  }
}
