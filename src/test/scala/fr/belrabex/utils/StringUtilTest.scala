/*
 * Checks StringUtil's text helpers: building SQL IN lists, matching without accents or case both
 * in Scala and as an SQL expression, and display formats for phone and SIRET numbers.
 */
package fr.belrabex.utils

import org.junit.Assert._
import org.junit.Test

class StringUtilTest {

  @Test def inListQuotesStringsOnly(): Unit = {
    assertEquals("1,2,3", StringUtil.inList(Array(1, 2, 3)))
    assertEquals("4,5", StringUtil.inList(Seq(4L, 5L)))
    // Strings are quoted and an inner quote is doubled, as SQL literals need, while numbers are
    // left bare.
    assertEquals("'A1','l''eau'", StringUtil.inList(Seq("A1", "l'eau")))
    assertEquals("", StringUtil.inList(Seq()))
  }

  @Test def normalizeMatchesWithoutAccentsOrCase(): Unit = {
    assertEquals("TRIENNALE HUMIDE", StringUtil.normalizeString("Triennale humide"))
    assertEquals("DECENNALE SECHE", StringUtil.normalizeString("Décennale sèche"))
    val sql = StringUtil.normalize("{search}")
    assertTrue(sql, sql.startsWith("upper(translate({search}, '"))
  }

  @Test def displayFormats(): Unit = {
    assertEquals("06 12 34 56 78", StringUtil.formatPhoneNumber("0612345678"))
    // A number that does not fit the ten-digit form is returned unchanged.
    assertEquals("+33 6 12", StringUtil.formatPhoneNumber("+33 6 12"))
    assertEquals("123 456 789 00012", StringUtil.formatSiret("12345678900012"))
    // An empty SIRET gives an empty string rather than an error.
    assertEquals("", StringUtil.formatSiret(""))
  }
}
