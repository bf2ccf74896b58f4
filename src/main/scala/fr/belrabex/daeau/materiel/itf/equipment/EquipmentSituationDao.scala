/*
 * Declares the equipment situation store and binds it through Guice to AnormEquipmentSituationDao.
 * createWC and updateWithConnection take an implicit Connection from the caller, so they run in
 * the caller's transaction; the other methods take none.
 */
package fr.belrabex.daeau.materiel.itf.equipment

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.materiel.anorms.equipment.AnormEquipmentSituationDao
import fr.belrabex.daeau.materiel.domain.Input.EquipmentSituationInput
import fr.belrabex.daeau.materiel.domain.model.equipment.EquipmentSituation

@ImplementedBy(classOf[AnormEquipmentSituationDao])
trait EquipmentSituationDao {
  def getSituations(idEquipment: Int): Seq[EquipmentSituation]

  def getSituation(idEquipmentSituation: Int): Option[EquipmentSituation]

  def getSituationsByEvent(eventId: Int, stationType: Int, stationId: Int): Seq[EquipmentSituation]

  /**
   * Overloaded by parameters: the site and site type form returns a Seq, the equipment form at
   * most one situation.
   */
  def getLastSituation(idSite: Int, typeSite: Int): Seq[EquipmentSituation]

  def getLastSituation(idEquipment: Int): Option[EquipmentSituation]

  def getAllLastSituation(): Seq[EquipmentSituation]

  def getAllAuthorizeLastSituation(code: Double, login: String): Seq[EquipmentSituation]

  def getAllMaintenance(): Seq[EquipmentSituation]

  /**
   * Returns a pair of Ints; create and createWC share this signature and differ only in who
   * provides the connection.
   */
  def create(equipmentSituationInput: EquipmentSituationInput): (Int, Int)

  def createWC(equipmentSituationInput: EquipmentSituationInput)(implicit c: Connection): (Int, Int)

  def update(equipmentSituation: EquipmentSituation): Int

  def updateWithConnection(equipmentSituation: EquipmentSituation)(implicit c: Connection): Int

  def delete(id: Int): Int
}
