/*
 * Reads the referentials used by the Excel exports; Guice binds AnormReferencialDao unless told
 * otherwise.
 */
package coclickeau.dao.itf

import coclickeau.dao.AnormReferencialDao
import coclickeau.model.{Culture, Referencial, RotationRule}
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormReferencialDao])
trait ReferencialDao {
  def getCultures: Seq[Culture]
  def getDrivingModes: Seq[Referencial]
  def getZones: Seq[Referencial]
  def getIndicators: Seq[Referencial]
  def getRotationRules: Seq[RotationRule]
}
