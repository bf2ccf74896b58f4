/*
 * Declares persistence for operations tied to stations: lookups by id, station, date, campaign or
 * code, plus creation, update, deletion and batch validation. Guice binds it by default to an
 * Anorm-backed class.
 */
package dao.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import dao.AnormOperationDao
import domain.input.OperationValidationInput
import domain.output.OperationWithSample
import model._
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormOperationDao])
trait OperationDao {
  /**
   * Overloads find(idQualito) below. This one returns at most one operation for an operation id
   * and station id pair, while the other returns a Seq.
   */
  def find(idOperation: Int, idStation: Double): Option[OperationSieau]

  def getAll(stationsId: Seq[Double]): Seq[Operation]

  def find(idQualito: Double): Seq[OperationSieau]

  def insert(operation: Operation): Option[Double]

  /**
   * No result type is declared, so this returns Unit and the caller gets no row count.
   */
  def update(field: String, value: Any, qualitometer: Double, id: Double)

  def getOperation(qualitometer: Int, operationId: Double): Option[OperationSieau]

  def createOperation(operation: OperationSieau, user: String): (Double, Int)

  def updateOperation(operation: OperationWithSample, user: String): Int

  def deleteOperation(qualitometer: Int, operationId: Double): Int

  def getCampaignOperation(campaignId: Double, user: String): Seq[OperationAnalysis]

  def findByDate(start: DateTime, hour: Option[DateTime], producer: Option[Double], support: Option[Double], qualitometerId: Double): Option[Operation]

  def findByDate(start: Option[DateTime], end: Option[DateTime], qualitometerId: Double): Seq[Operation]

  def getLastOperation(bssCode: String): Option[Operation]

  def applyOperationsValidation(inputs: Seq[OperationValidationInput]): Int

  /**
   * This is the only method here that takes the caller's Connection implicitly, so it runs on a
   * connection or transaction the caller already holds.
   */
  def setUpdateDateAndLogin(qualitometer: Double, operationId: Double, user: String)(implicit c: Connection): Int
}
