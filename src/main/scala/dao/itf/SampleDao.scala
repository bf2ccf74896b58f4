/*
 * Declares storage and lookup of samples by station. The queries take optional date bounds, and
 * the Quesu variant also takes a list of producers; the other methods insert, update and find
 * samples. Guice binds the trait to AnormSampleDao.
 */
package dao.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import dao.AnormSampleDao
import domain.output.OperationWithSample
import model.Sample
import model.{QualitometerPoint, SampleEdilabo}

@ImplementedBy(classOf[AnormSampleDao])
trait SampleDao {
  def getByDate(id : Double, startDate : Option[org.joda.time.DateTime],
                endDate : Option[org.joda.time.DateTime]) : Seq[SampleEdilabo]

  def getByDateQuesu(id : Double, startDate : Option[org.joda.time.DateTime],
                     endDate : Option[org.joda.time.DateTime], listProducer : Seq[Double]) : Seq[SampleEdilabo]

  /**
   * Both ids are Int here, unlike the Double station id taken by getByDate and getByDateQuesu.
   */
  def getcodePoint(id : Int, operationId : Int) : Option[QualitometerPoint]

  /**
   * The new key comes back as an Option of Double, matching the Double ids that update takes.
   */
  def insert(sample: Sample): Option[Double]
  /**
   * The field is named by a String and value is typed Any, so the compiler checks neither.
   */
  def update(field: String, value: Any, sample: Double, qualitometer: Double): Unit
  def find(qualitometerId: Int, sampleId: Int): Option[Sample]
  def findByOperation(qualitometerId: Double, operationId: Double): Option[Sample]
  /**
   * The caller supplies the Connection implicitly, and the method returns an Int.
   */
  def updateWithOperationWithConnection(operation: OperationWithSample)(implicit c: Connection): Int
  def getAllByStation(id: Double): Seq[Sample]
}
