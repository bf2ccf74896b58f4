/*
 * Declares the access to the reference matrix values, keyed by culture, department, succession
 * type, drive mode and indicator, and Guice binds it to AnormMatriceRefDao. Each operation comes
 * in two forms: one takes no connection, and its WC twin takes an implicit java.sql.Connection, so
 * several calls can share a connection that the caller holds.
 */
package fr.belrabex.daeau.territory.matrix.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.territory.matrix.anorms.AnormMatriceRefDao
import fr.belrabex.daeau.territory.matrix.model.MatriceRefData

@ImplementedBy(classOf[AnormMatriceRefDao])
trait MatriceRefDao {
  def getCount(): Long

  /**
   * Takes all five parts of the key and returns an Option, so at most one entry.
   */
  def get(cultureId: Long, department: Int, typeSuccession: Int, driveModeId: Int, indicatorId: Int): Option[MatriceRefData]

  def getWC(cultureId: Long, department: Int, typeSuccession: Int, driveModeId: Int, indicatorId: Int)
           (implicit c: Connection): Option[MatriceRefData]

  def insertOrUpdate(matriceRefData: MatriceRefData): Int

  def insertOrUpdateWC(matriceRefData: MatriceRefData)(implicit c: Connection): Int

  def getAll(): Seq[MatriceRefData]

  def getAllWC()(implicit c: Connection): Seq[MatriceRefData]

  def delete(matriceRefData: MatriceRefData): Int

  def deleteWC(matriceRefData: MatriceRefData)(implicit c: Connection): Int

  /**
   * Each getBy pair selects on only one part of the key, so it may return many entries.
   */
  def getByCulture(cid: Long): Seq[MatriceRefData]

  def getByCultureWC(cid: Long)(implicit c: Connection): Seq[MatriceRefData]

  def getByDepartment(department: Int): Seq[MatriceRefData]

  def getByDepartmentWC(department: Int)(implicit c: Connection): Seq[MatriceRefData]

  def getBySuccession(typeSuccession: Int): Seq[MatriceRefData]

  def getBySuccessionWC(typeSuccession: Int)(implicit c: Connection): Seq[MatriceRefData]

  def getByDriveMode(driveModeId: Int): Seq[MatriceRefData]

  def getByDriveModeWC(driveModeId: Int)(implicit c: Connection): Seq[MatriceRefData]

  def getByIndicator(indicatorId: Int): Seq[MatriceRefData]

  def getByIndicatorWC(indicatorId: Int)(implicit c: Connection): Seq[MatriceRefData]
}
