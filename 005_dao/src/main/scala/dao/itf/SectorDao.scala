package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormSectorDao
import domain.{LinkedStation, Sector}

/**
 * Guice falls back to AnormSectorDao unless a module binds SectorDao explicitly.
 */
@ImplementedBy(classOf[AnormSectorDao])
trait SectorDao {

  def getAll(): Seq[Sector]
  def getSector(id : String): Option[Sector]

  def getQualitometers(idSector : String) : Seq[LinkedStation]

}
