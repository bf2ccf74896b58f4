// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

/** Joda date helpers: SQL literals and fragments, display formats, week numbers. */
object DateUtil {

  private val postgreFormat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS")
  private val dayFormat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
  private val hourFormat: DateTimeFormatter = DateTimeFormat.forPattern("HH:mm:ss")
  private val displayDate: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy")
  private val displayDateHour: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")

  /**
   * A quoted timestamp literal, to be pasted into SQL: 2020-03-01 at 10:05 gives
   * '2020-03-01 10:05:00.000'. Year-first, so it reads the same under any DateStyle.
   */
  def getPostgreDate(date: DateTime): String = "'" + postgreFormat.print(date) + "'"

  /** The last millisecond of the same day. */
  def setMaxDay(date: DateTime): DateTime = date.millisOfDay().withMaximumValue()

  /**
   * The WHERE condition that finds a measure row by its day and its hour: the day column must
   * fall on the day of date, and the time of day of the hour column must equal the time of hour
   * (only the time of an hour column counts; its date part is not read back).
   */
  def getDateRequest(date: DateTime, hour: DateTime,
                     dateColumn: String = "datecreation", hourColumn: String = "heure"): String =
    s"$dateColumn::date = '${dayFormat.print(date)}' and $hourColumn::time = '${hourFormat.print(hour)}'"

  /** dd/MM/yyyy */
  def getDate(date: DateTime): String = displayDate.print(date)

  /** dd/MM/yyyy HH:mm:ss */
  def getDateWithHour(date: DateTime): String = displayDateHour.print(date)

  /** The ISO week of the year (1 to 53). */
  def weekNb(date: DateTime): Int = date.getWeekOfWeekyear
}
