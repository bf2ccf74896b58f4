/*
 * Declares the lookup of all AEPModel records, which Guice binds to AnormAEPDao by default.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAEPDao
import model.AEPModel

@ImplementedBy(classOf[AnormAEPDao])
trait AEPDao {

  def getAEP() : Seq[AEPModel]

}
