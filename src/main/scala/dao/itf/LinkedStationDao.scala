package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormLinkedStationDao
import model.LinkedStation

/**
 * Reads station links: model LinkedStation rows for a codebss, and domain.LinkedStation links or
 * an optional sector for a parent code.
 */
@ImplementedBy(classOf[AnormLinkedStationDao])
trait LinkedStationDao {

  def getLinkedStations(codebss : String) : Seq[LinkedStation]

  def getStationLinks(parentCode: String): Seq[domain.LinkedStation]

  def getSector(parentCode: String): Option[domain.LinkedStation]

}
