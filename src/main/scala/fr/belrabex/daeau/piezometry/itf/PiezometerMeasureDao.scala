/*
 * Declares reads and writes of piezometer measures: min and max aggregate series, raw and typed
 * measures, month averages, last dates, data types and statistics, plus updates, inserts, deletes,
 * resets and purges. Many writes come in pairs. A bulk method takes a sequence and no connection.
 * Single-row methods take an implicit Connection, so several can run on one connection the caller
 * already holds. Guice binds the trait to the Anorm implementation by default.
 */
package fr.belrabex.daeau.piezometry.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.piezometry.anorms.AnormPiezometerMeasureDao
import fr.belrabex.daeau.piezometry.domain.SPIMeasure
import fr.belrabex.daeau.piezometry.domain.input.{PiezometerChronicMeasureInput, PiezometerMeasureInput, PiezometerSampleInput}
import fr.belrabex.daeau.piezometry.model.measure.{PiezometerChronicMeasure, PiezometerChronicRawMeasure, PiezometerMeasureStatistics, PiezometryDataType}
import fr.belrabex.daeau.station.model.MeasureDate
import org.joda.time.DateTime

import scala.util.Try

/**
 * Measures of the piezometers: chroniques (aggregates), chroniques_brutes (raw measures, typeid -1,
 * and typed measures) and the per-piezometer pz_<code> and piezometre_prelevement_<code> tables.
 */
@ImplementedBy(classOf[AnormPiezometerMeasureDao])
trait PiezometerMeasureDao {

  /**
   * Start and end dates default to None, so callers may pass only the id.
   */
  def getAllPiezometerMeasure(id: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None): Seq[PiezometerChronicMeasure]

  def getAllPiezometerMinMeasure(id: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None): Seq[PiezometerChronicMeasure]

  def getPiezometerMeasuresFromType(id: Int, dataType: Int, startDate: Option[DateTime] = None,
                                    endDate: Option[DateTime] = None): Seq[PiezometerChronicRawMeasure]

  /**
   * Takes the caller's implicit Connection instead of opening its own, so it can be called from
   * code already working on that connection.
   */
  def getPiezometerBruteMeasuresWC(id: Int, startDate: Option[DateTime] = None, endDate: Option[DateTime] = None)
                                  (implicit c: Connection): Seq[PiezometerChronicRawMeasure]

  /**
   * The result is a Try, so a failure comes back as a Failure value the caller has to check rather
   * than as a thrown exception.
   */
  def getAllMonthAverages(id: Int): Try[Seq[SPIMeasure]]

  def getLastMeasureDate(id: Int): Option[DateTime]

  def getLastDefinedMeasureDate(id: Int): Option[MeasureDate]

  def getPiezometryDataTypes(): Seq[PiezometryDataType]

  /**
   * The bulk form is keyed by a BSS code, whereas the single-row update and insert below take a
   * table name and the caller's Connection.
   */
  def updatePiezometerMaxMeasures(bssCode: String, measures: Seq[PiezometerMeasureInput]): (Int, Int)

  def updatePiezometerMaxMeasure(tableName: String, measure: PiezometerMeasureInput)(implicit c: Connection): Int

  def insertPiezometerMaxMeasure(tableName: String, measure: PiezometerMeasureInput)(implicit c: Connection): Int

  def deletePiezometerMaxMeasures(bssCode: String, measures: Seq[PiezometerMeasureInput]): Int

  def updatePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int)

  def updatePiezometerTypedMeasure(measure: PiezometerChronicMeasureInput, user: String)(implicit c: Connection): Int

  def insertPiezometerTypedMeasure(measure: PiezometerChronicMeasureInput, user: String)(implicit c: Connection): Int

  def deletePiezometerTypedMeasures(measures: Seq[PiezometerChronicMeasureInput]): Int

  def resetPiezometerTypedMeasures(id: Int, start: DateTime, end: DateTime, dataType: Int, user: String): Int

  def updatePiezometerSampleMeasures(bssCode: String, measures: Seq[PiezometerSampleInput]): (Int, Int)

  def updatePiezometerSampleMeasure(tableName: String, measure: PiezometerSampleInput)(implicit c: Connection): Int

  def insertPiezometerSampleMeasure(tableName: String, measure: PiezometerSampleInput)(implicit c: Connection): Int

  def deletePiezometerSampleMeasures(bssCode: String, measures: Seq[PiezometerSampleInput]): Int

  def updatePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], user: String): (Int, Int)

  def updatePiezometerRawMeasure(measure: PiezometerChronicMeasureInput, user: String)(implicit c: Connection): Int

  def insertPiezometerRawMeasure(measure: PiezometerChronicMeasureInput, user: String)(implicit c: Connection): Int

  def purgePiezometerAllMeasures(id: Int, start: DateTime, end: DateTime): Int

  def replacePiezometerRawMeasures(measures: Seq[PiezometerChronicMeasureInput], start: DateTime, end: DateTime, user: String): (Int, Int)

  def updateMeasuresLandmarksAndRefAltis(stationId: Int): Int

  /**
   * Connection-taking twin of updateMeasuresLandmarksAndRefAltis, for use on a connection the
   * caller already holds.
   */
  def updateMeasuresLandmarksAndRefAltisWC(stationId: Int)(implicit c: Connection): Int

  def getPiezometerMeasureStats(id: Int): Seq[PiezometerMeasureStatistics]
}
