package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormWatershedDao
import model.Watershed

/**
 * Reads, counts, creates, updates, replaces, purges and deletes Watershed records keyed by a
 * numeric code. Most write operations return an Int, while create returns an optional Long.
 */
@ImplementedBy(classOf[AnormWatershedDao])
trait WatershedDao {
  def getName(id : Double) : Option[String]
  def get(id : Double) : Option[Watershed]
  def getAll() : Seq[Watershed]
  def getCount(): Int
  def update(watershed : Watershed) : Int
  def create(watershed : Watershed) : Option[Long]

  def purge(): Int
  def replace(code : Double, newCode : Double) : Int
  def delete(code : Double) : Int
  def getCountDelete(code : Double) : Int
}
