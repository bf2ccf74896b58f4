// Stands in for the maker's shared utility library (fr.belrabex.utils): the day and week grouping that
// HydrometryUtils, PluviometryUtils and PiezometryUtils share.
package fr.belrabex.utils

import org.joda.time.DateTime

private[utils] object MeasureGroups {

  /** The period and the reduction of a day or week group (MAX, MIN, AVERAGE, SUM, WEEK_MAX, WEEK_AVERAGE); None for any other. */
  private def periodAndReduce(group: Option[String]): Option[(DateTime => DateTime, Seq[Double] => Double)] = {
    val day = (d: DateTime) => d.withTimeAtStartOfDay()
    val week = (d: DateTime) => d.withDayOfWeek(1).withTimeAtStartOfDay()
    val average = (v: Seq[Double]) => v.sum / v.size
    group collect {
      case "MAX" => (day, (v: Seq[Double]) => v.max)
      case "MIN" => (day, (v: Seq[Double]) => v.min)
      case "AVERAGE" => (day, average)
      case "SUM" => (day, (v: Seq[Double]) => v.sum)
      case "WEEK_MAX" => (week, (v: Seq[Double]) => v.max)
      case "WEEK_AVERAGE" => (week, average)
    }
  }

  /** One measure per period, in date order, built by `one` from the period's measures and its start. */
  def byPeriod[M](measures: Seq[M], period: M => DateTime)(one: (Seq[M], DateTime) => M): Seq[M] =
    measures.groupBy(period).toSeq.sortBy(_._1.getMillis).map { case (start, ms) => one(ms, start) }

  /** The measures grouped as `group` says, each period built by `one` with the group's reduction; None for any other group. */
  def grouped[M](measures: Seq[M], group: Option[String], date: M => DateTime)
                (one: (Seq[M], DateTime, Seq[Double] => Double) => M): Option[Seq[M]] =
    periodAndReduce(group).map { case (period, reduce) => byPeriod(measures, date andThen period)(one(_, _, reduce)) }

  /** The reduction of the values, None when there are none. */
  def reduced(values: Seq[Double], reduce: Seq[Double] => Double): Option[Double] =
    if (values.isEmpty) None else Some(reduce(values))
}
