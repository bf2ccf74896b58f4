/*
 * Declares sector persistence: lookups by String or Long id, a count, linked-station lists and
 * insert, update and delete, with WC variants that take an implicit Connection.
 */
package dao.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import domain.LinkedStation
import fr.belrabex.daeau.distribution_unit.domain.output.SectorOutput
import fr.belrabex.daeau.referentials.sector.anorm.AnormSectorDao
import fr.belrabex.daeau.referentials.sector.domain.Sector
import fr.belrabex.daeau.station.links.stationlink.StationLink

/**
 * Guice falls back to AnormSectorDao unless a module binds SectorDao explicitly.
 */
@ImplementedBy(classOf[AnormSectorDao])
trait SectorDao {

  def getAll(): Seq[Sector]
  def getSector(id : String): Option[Sector]

  /**
   * Overloaded by id type: the String version returns LinkedStation values, while the Long version
   * below returns StationLink values.
   */
  def getQualitometers(idSector : String) : Seq[LinkedStation]

  def getAllOfDistributonUnit(): Seq[SectorOutput]
  def getCount(): Int
  def getSector(id: Long): Option[Sector]
  def insert(sector: Sector): (Int, Long)
  /**
   * Runs on the caller's implicit Connection rather than opening its own, as deleteWC does.
   */
  def insertWC(sector: Sector)(implicit c: Connection): (Int, Long)
  def delete(id: Long): Int
  def deleteWC(id: Long)(implicit c: Connection): Int
  def updateSector(sector: Sector, id: Long): Int
  def getQualitometers(idSector: Long) : Seq[StationLink]

}
