package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormPiezometerNetworkLinkDao
import model.PiezometerNetworkLink
import model.piezometer.PiezometerNetworkLinkOutput

/**
 * Reads piezometer-network links, either all of them or filtered by an integer station id or
 * network id. The by-station query returns PiezometerNetworkLinkOutput instead.
 */
@ImplementedBy(classOf[AnormPiezometerNetworkLinkDao])
trait PiezometerNetworkLinkDao {

  def getAll() : Seq[PiezometerNetworkLink]
  def getByStation(idPiezometer : Int) : Seq[PiezometerNetworkLinkOutput]
  def getByNetwork(idNetwork : Int) : Seq[PiezometerNetworkLink]

}
