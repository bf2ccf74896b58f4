package fr.belrabex.daeau.referentials.sandreCode.dao

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.sandreCode.model.SandreCode

@ImplementedBy(classOf[AnormSandreCodeDao])
trait SandreCodeDao {
  def findByCode(field: String, code: Int): Option[SandreCode]

  /** The codes of the list, by code. */
  def getSandreList(field: String): Seq[SandreCode]
}
