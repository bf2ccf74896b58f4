/*
 * Fixes the text DateUtil produces: PostgreSQL timestamp literals with milliseconds, SQL
 * conditions on separate date and time columns, the last instant of a day, and day-first display
 * strings.
 */
package fr.belrabex.utils

import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class DateUtilTest {
  private val date = new DateTime(2020, 3, 1, 10, 5, 7, 250)

  @Test def sqlLiteralsAndFragments(): Unit = {
    assertEquals("'2020-03-01 10:05:07.250'", DateUtil.getPostgreDate(date))
    assertEquals("datecreation::date = '2020-03-01' and heure::time = '10:05:07'",
      DateUtil.getDateRequest(date, date))
    // Only the time of the second DateTime is used, and its 1970-12-31 date is ignored. The two
    // column names can be passed in place of the defaults.
    assertEquals("dateprelevement::date = '2020-03-01' and heureprelevement::time = '08:00:00'",
      DateUtil.getDateRequest(date, new DateTime(1970, 12, 31, 8, 0), "dateprelevement", "heureprelevement"))
  }

  @Test def setMaxDayEndsTheSameDay(): Unit = {
    assertEquals(new DateTime(2020, 3, 1, 23, 59, 59, 999), DateUtil.setMaxDay(date))
    // One day back from 1 Jan 2016 crosses into the previous year. setMaxDay keeps that day, 31
    // Dec 2015, and moves it to 23:59:59.999.
    assertEquals("'2015-12-31 23:59:59.999'",
      DateUtil.getPostgreDate(DateUtil.setMaxDay(new DateTime(2016, 1, 1, 0, 0).minusDays(1))))
  }

  @Test def displayFormatsAreDayFirst(): Unit = {
    assertEquals("01/03/2020", DateUtil.getDate(date))
    assertEquals("01/03/2020 10:05:07", DateUtil.getDateWithHour(date))
    // 1 March 2020, a Sunday, is expected in week 9.
    assertEquals(9, DateUtil.weekNb(date))
  }
}
