package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormSampleDao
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
  def getcodePoint(id : Int, prev : Int) : Option[QualitometerPoint]
}
