// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

import java.text.Normalizer

/** String helpers: SQL lists and accent-free matching, and display formats. */
object StringUtil {

  private val accented = "àâäáãåçéèêëíìîïñóòôöõúùûüýÿÀÂÄÁÃÅÇÉÈÊËÍÌÎÏÑÓÒÔÖÕÚÙÛÜÝŸ"
  private val plain = "aaaaaaceeeeiiiinooooouuuuyyAAAAAACEEEEIIIINOOOOOUUUUYY"

  /**
   * The comma list that goes inside SQL IN (...): numbers as they are, strings quoted with any
   * quote doubled. Seq(1, 2) gives 1,2; Seq("a", "b'c") gives 'a','b''c'.
   */
  def inList(values: Seq[Any]): String = values.map {
    case n: java.lang.Number => n.toString
    case other => "'" + other.toString.replace("'", "''") + "'"
  }.mkString(",")

  /**
   * Wraps an SQL expression (a column, or a placeholder such as {search}, which is kept as it is)
   * so that it compares without accents or case: upper(translate(expr, accents, plain letters)).
   */
  def normalize(sqlExpression: String): String =
    s"upper(translate($sqlExpression, '$accented', '$plain'))"

  /** Strips accents and upper-cases: "Triennale humide" gives "TRIENNALE HUMIDE". */
  def normalizeString(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
      .replaceAll("\\p{M}", "")
      .toUpperCase

  /**
   * A ten-digit phone number in pairs: "0612345678" or "06.12.34.56.78" gives "06 12 34 56 78".
   * Anything else comes back as it was.
   */
  def formatPhoneNumber(phone: String): String = {
    val digits = phone.filter(_.isDigit)
    if (digits.length == 10 && phone.forall(c => c.isDigit || c == ' ' || c == '.' || c == '-'))
      digits.grouped(2).mkString(" ")
    else phone
  }

  /**
   * A fourteen-digit SIRET as 3-3-3-5: "12345678900012" gives "123 456 789 00012". Anything else
   * comes back as it was.
   */
  def formatSiret(siret: String): String = {
    val digits = siret.filter(_.isDigit)
    if (digits.length == 14 && siret.forall(c => c.isDigit || c == ' '))
      Seq(digits.substring(0, 3), digits.substring(3, 6), digits.substring(6, 9), digits.substring(9)).mkString(" ")
    else siret
  }
}
