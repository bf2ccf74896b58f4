/*
 * Builds, for each piezometer, a situation summary from one table per piezometer, chosen by its
 * code. The summary holds its latest measure, value range, measure counts, recent measure dates
 * and threshold classification. The four public methods follow one pattern and differ only in the
 * table name or suffix, the date and hour columns, an optional type filter, and which thresholds
 * and altitude go to ThresholdUtil. Each method runs in a single transaction and guards a probe
 * query with a savepoint, so a piezometer whose table cannot be read is logged and skipped while
 * the rest go on. Results are prepended, so they come back in reverse input order.
 */
package fr.belrabex.daeau.piezometry.anorms

import anorm.SqlParser._
import anorm._
import fr.belrabex.daeau.piezometry.itf.PiezometerMeasureDaeau
import fr.belrabex.daeau.piezometry.model.Piezometer
import fr.belrabex.daeau.piezometry.model.situation.{PiezometerSituation, PiezometerSituationMeasures}
import fr.belrabex.daeau.piezometry.model.threshold.PiezometerThreshold
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.ThresholdUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

import scala.language.postfixOps
import scala.util.{Failure, Success, Try}

/**
 * Both dependencies are injected and held implicitly: database opens each transaction, and logUtil
 * receives the debug output for skipped piezometers.
 */
class AnormPiezometerMeasureDaeau @Inject()(implicit logUtil: LogUtil, database: Database) extends PiezometerMeasureDaeau {

  /**
   * Returns the code unchanged only when it is non-null and made solely of Unicode letters,
   * digits, underscores or dollar signs; "A1_b" passes, while "a-b" or "" throws
   * IllegalArgumentException. It is called inside the Try around each probe query, so a rejected
   * code ends in the Failure branch and the piezometer is skipped.
   */
  private def tableCode(code: String): String =
    if (code != null && code.matches("[\\p{L}\\p{N}_$]+")) code
    else throw new IllegalArgumentException("invalid table name code: " + code)

  /**
    * Get Piezometer Maximum Measures Situation of all piezometers
    *
    * @param endDate date of used data
    */
  override def getPiezometerMaxMeasuresSituation(piezometers : Seq[Piezometer], endDate : DateTime, nbDays: Int, thresholds: Seq[PiezometerThreshold]) : Seq[PiezometerSituation] ={
    // The whole fold shares one connection and transaction. An exception from any query outside
    // the probe's Try propagates out of withTransaction, which rolls back and ends the call
    // without a result.
    database.withTransaction {
      implicit c =>
        // Start of endDate's year, keeping its time of day: an endDate in mid-June gives 1 January
        // of that year at the same clock time. It bounds measuresCount.
        val firstYearDate = endDate.withDayOfYear(1).toDate
        val date = endDate toDate

        // Each piezometer with data is prepended, so inputs A, B, C that all have measures give
        // Seq(C, B, A). Piezometers that fail or have no measure add nothing.
        piezometers.foldLeft(Seq[PiezometerSituation]())((acc, piezometer) => {
          val bssCode = piezometer code
          // The savepoint is set before the probe, so a failed statement can be undone without
          // losing the transaction's work for earlier piezometers.
          val save = c.setSavepoint()

          // Latest measure day at or before endDate. A missing table or a rejected code makes the
          // Try capture the exception.
          val sqlTest = Try(SQL"select max(datecreation) from pz_#${tableCode(bssCode)} where datecreation <= $date"
            .as(scalar[DateTime].singleOpt))

          sqlTest match {
            case Success(maxDateOpt) =>
              // Once the probe has run, the savepoint is no longer needed.
              c.releaseSavepoint(save)
              // None means no row qualifies up to endDate, and the piezometer is left out.
              if (maxDateOpt isDefined) {
                val maxDate = maxDateOpt.get.toDate
                // Latest hour on that latest day; day and hour together pin down the most recent
                // measure. The query is an aggregate, so single finds its one row.
                val maxHourDatetime = SQL"select max(heure) from pz_#$bssCode where datecreation = $maxDate"
                  .as(scalar[DateTime].single)
                val maxHour = maxHourDatetime.toDate

                // The min, max and total count cover every row of the table, not only rows up to
                // endDate. The subqueries give the value at the latest day and hour and the count
                // since the start of the year. The piezometer id is inlined as a literal column.
                val situation = SQL"""select
                              #${piezometer.id} as piezometerId,
                              min(datecreation) as startDate,
                              min(valeur),
                              max(valeur),
                              (select valeur from pz_#$bssCode where datecreation = $maxDate and heure = $maxHour ),
                              (select count(*) from pz_#$bssCode where datecreation >= $firstYearDate) as measuresCount,
                              count(*) as allMeasuresCount
                            from pz_#$bssCode"""
                  .as(PiezometerSituationMeasures.parser.single)

                // Only a lower bound is applied: with nbDays 7, every measure date from seven days
                // before endDate onward is returned, including any later than endDate.
                val lastMeasuresDates = SQL"SELECT datecreation from pz_#$bssCode where datecreation >= ${endDate.minusDays(nbDays).toDate}"
                  .as(SqlParser.date("datecreation").*).map(new DateTime(_))

                // Thresholds match the piezometer by code, ignoring case, and are kept only when
                // their data type is absent, "0" or "3". The latest value and the piezometer
                // altitude go to ThresholdUtil, which yields the threshold and color pair.
                val (threshold, color)  = ThresholdUtil.getThresholdName(
                  thresholds.filter(t => t.code.toLowerCase == piezometer.code.toLowerCase
                  && (t.dataType.isEmpty || t.dataType.get == "0" || t.dataType.get == "3")),
                  situation.value, piezometer.altitude)
                // Combines the aggregates, latest day, latest hour, threshold result and recent
                // dates into one situation at the head of the accumulator.
                PiezometerSituation(situation, maxDateOpt.get, maxHourDatetime, threshold, color, lastMeasuresDates) +: acc
              } else {
                acc
              }
            // Logs the error, its stack trace and the station at debug level, then rolls back to
            // the savepoint so the transaction can serve the next piezometers.
            case Failure(err) =>
              logUtil.debug(err.getMessage)
              logUtil.debug(err.getStackTrace.mkString("\n"))
              logUtil.debug("station: " + piezometer.id + " - " + piezometer.code)
              c.rollback(save)
              acc
          }
        })
    }
  }

  /**
    * Get Piezometer Raw Measures Situation of all piezometers
    *
    * @param endDate date of used data
    */
  override def getPiezometerRawMeasuresSituation(piezometers : Seq[Piezometer], endDate : DateTime, nbDays: Int, thresholds: Seq[PiezometerThreshold]) : Seq[PiezometerSituation] ={
    // Same steps as the maximum-measure variant, but every query reads the table named by the code
    // followed by the _brute suffix.
    database.withTransaction {
      implicit c =>
        val firstYearDate = endDate.withDayOfYear(1).toDate
        val date = endDate toDate

        piezometers.foldLeft(Seq[PiezometerSituation]())((acc, piezometer) => {
          val bssCode = piezometer code
          val save = c.setSavepoint()
          // Only this probe runs inside the Try; a failure in any later query for this piezometer
          // leaves the fold.
          val sqlTest = Try(SQL"select max(datecreation) from pz_#${tableCode(bssCode)}_brute where datecreation <= $date"
            .as(scalar[DateTime].singleOpt))
          sqlTest match {
            case Success(maxDateOpt) =>
              c.releaseSavepoint(save)
              if (maxDateOpt isDefined) {
                val maxDate = maxDateOpt.get.toDate
                val maxHourDatetime = SQL"select max(heure) from pz_#${bssCode}_brute where datecreation = $maxDate"
                  .as(scalar[DateTime].single)
                val maxHour = maxHourDatetime.toDate

                val situation = SQL"""select
                              #${piezometer.id} as piezometerId,
                              min(datecreation) as startDate,
                              min(valeur),
                              max(valeur),
                              (select valeur from pz_#${bssCode}_brute where datecreation = $maxDate and heure = $maxHour ),
                              (select count(*) from pz_#${bssCode}_brute where datecreation >= $firstYearDate) as measuresCount,
                              count(*) as allMeasuresCount
                            from pz_#${bssCode}_brute"""
                  .as(PiezometerSituationMeasures.parser.single)

                val lastMeasuresDates = SQL"SELECT datecreation from pz_#${bssCode}_brute where datecreation >= ${endDate.minusDays(nbDays).toDate}"
                  .as(SqlParser.date("datecreation").*).map(new DateTime(_))

                // Same threshold selection as the maximum variant: data type absent, "0" or "3",
                // with the altitude passed along.
                val (threshold, color)  = ThresholdUtil.getThresholdName(
                  thresholds.filter(t => t.code.toLowerCase == piezometer.code.toLowerCase
                    && (t.dataType.isEmpty || t.dataType.get == "0" || t.dataType.get == "3")),
                  situation.value, piezometer.altitude)
                PiezometerSituation(situation, maxDateOpt.get, maxHourDatetime, threshold, color, lastMeasuresDates) +: acc
              } else {
                acc
              }
            case Failure(err) =>
              logUtil.debug(err.getMessage)
              logUtil.debug(err.getStackTrace.mkString("\n"))
              logUtil.debug("station: " + piezometer.id + " - " + piezometer.code)
              c.rollback(save)
              acc
          }
        })
    }
  }

  /**
    * Get Piezometer Sampling Measures Situation of all piezometers
    *
    * @param endDate date of used data
    */
  override def getPiezometerSampleMeasuresSituation(piezometers : Seq[Piezometer], endDate : DateTime, nbDays: Int, thresholds: Seq[PiezometerThreshold]) : Seq[PiezometerSituation] ={
    // Sampling data sit in tables named piezometre_prelevement_ plus the code. They use
    // dateprelevement and heureprelevement in place of datecreation and heure; otherwise the steps
    // match the other variants.
    database.withTransaction {
      implicit c =>
        val firstYearDate = endDate.withDayOfYear(1).toDate
        val date = endDate toDate

        piezometers.foldLeft(Seq[PiezometerSituation]())((acc, piezometer) => {
          val bssCode = piezometer code
          val save = c.setSavepoint()
          val sqlTest = Try(SQL"select max(dateprelevement) from piezometre_prelevement_#${tableCode(bssCode)} where dateprelevement <= $date"
            .as(scalar[DateTime].singleOpt))
          sqlTest match {
            case Success(maxDateOpt) =>
              c.releaseSavepoint(save)
              if (maxDateOpt isDefined) {
                val maxDate = maxDateOpt.get.toDate
                val maxHourDatetime = SQL"select max(heureprelevement) from piezometre_prelevement_#$bssCode where dateprelevement = $maxDate"
                  .as(scalar[DateTime].single)
                val maxHour = maxHourDatetime.toDate

                val situation = SQL"""select
                              #${piezometer.id} as piezometerId,
                              min(dateprelevement) as startDate,
                              min(valeur),
                              max(valeur),
                              (select valeur from piezometre_prelevement_#$bssCode where dateprelevement = $maxDate and heureprelevement = $maxHour ),
                              (select count(*) from piezometre_prelevement_#$bssCode where dateprelevement >= $firstYearDate) as measuresCount,
                              count(*) as allMeasuresCount
                            from piezometre_prelevement_#$bssCode"""
                  .as(PiezometerSituationMeasures.parser.single)

                val lastMeasuresDates = SQL"SELECT dateprelevement from piezometre_prelevement_#$bssCode where dateprelevement >= ${endDate.minusDays(nbDays).toDate}"
                  .as(SqlParser.date("dateprelevement").*).map(new DateTime(_))

                // Only thresholds whose data type is exactly "P" apply to samples, and no altitude
                // is passed, unlike the maximum and raw variants.
                val (threshold, color)  = ThresholdUtil.getThresholdName(
                  thresholds.filter(t => t.code.toLowerCase == piezometer.code.toLowerCase
                    && (t.dataType.isDefined && t.dataType.get == "P")),
                  situation.value, None)
                PiezometerSituation(situation, maxDateOpt.get, maxHourDatetime, threshold, color, lastMeasuresDates) +: acc
              } else {
                acc
              }
            case Failure(err) =>
              logUtil.debug(err.getMessage)
              logUtil.debug(err.getStackTrace.mkString("\n"))
              logUtil.debug("station: " + piezometer.id + " - " + piezometer.code)
              c.rollback(save)
              acc
          }
        })
    }
  }

  /**
    * Get Piezometer Type Measures Situation of all piezometers
    *
    * @param endDate date of used data
    * @param dataType measure type; for type "2" the piezometer altitude is used with the thresholds
    */
  override def getPiezometerTypeMeasuresSituation(piezometers: Seq[Piezometer], endDate: DateTime, nbDays: Int, thresholds: Seq[PiezometerThreshold], dataType: String): Seq[PiezometerSituation] = {
    // Reads the _data table and limits every query, including the total count, min and max, to
    // rows whose type equals dataType, bound as a parameter.
    database.withTransaction {
      implicit c =>
        val firstYearDate = endDate.withDayOfYear(1).toDate
        val date = endDate toDate

        piezometers.foldLeft(Seq[PiezometerSituation]())((acc, piezometer) => {
          val bssCode = piezometer code
          val save = c.setSavepoint()
          // A table that exists but has no row of this type up to endDate yields None, and the
          // piezometer is skipped.
          val sqlTest = Try(SQL"select max(datecreation) from pz_#${tableCode(bssCode)}_data where datecreation <= $date and type = $dataType"
            .as(scalar[DateTime].singleOpt))
          sqlTest match {
            case Success(maxDateOpt) =>
              c.releaseSavepoint(save)
              if (maxDateOpt isDefined) {
                val maxDate = maxDateOpt.get.toDate
                val maxHourDatetime = SQL"select max(heure) from pz_#${bssCode}_data where datecreation = $maxDate and type = $dataType"
                  .as(scalar[DateTime].single)
                val maxHour = maxHourDatetime.toDate

                val situation = SQL"""select
                              #${piezometer.id} as piezometerId,
                              min(datecreation) as startDate,
                              min(valeur),
                              max(valeur),
                              (select valeur from pz_#${bssCode}_data where datecreation = $maxDate and heure = $maxHour and type = $dataType ),
                              (select count(*) from pz_#${bssCode}_data where datecreation >= $firstYearDate and type = $dataType) as measuresCount,
                              count(*) as allMeasuresCount
                            from pz_#${bssCode}_data where type = $dataType"""
                  .as(PiezometerSituationMeasures.parser.single)

                val lastMeasuresDates = SQL"SELECT datecreation from pz_#${bssCode}_data where datecreation >= ${endDate.minusDays(nbDays).toDate} and type = $dataType"
                  .as(SqlParser.date("datecreation").*).map(new DateTime(_))

                // Thresholds must carry exactly the requested data type. The altitude is passed
                // only for type "2": dataType "2" uses piezometer.altitude, while "5" passes None.
                val (threshold, color) = ThresholdUtil.getThresholdName(
                  thresholds.filter(t => t.code.toLowerCase == piezometer.code.toLowerCase
                    && (t.dataType.isDefined && t.dataType.get == dataType)),
                  situation.value, if(dataType == "2") piezometer.altitude else None)
                PiezometerSituation(situation, maxDateOpt.get, maxHourDatetime, threshold, color, lastMeasuresDates) +: acc
              } else {
                acc
              }
            // Same recovery as the other variants: logged at debug level, rolled back to the
            // savepoint, and skipped.
            case Failure(err) =>
              logUtil.debug(err.getMessage)
              logUtil.debug(err.getStackTrace.mkString("\n"))
              logUtil.debug("station: " + piezometer.id + " - " + piezometer.code)
              c.rollback(save)
              acc
          }
        })
    }
  }
}
