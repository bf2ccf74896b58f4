/*
 * Declares altitude and altimetry-system lookups keyed by a numeric station code, which Guice
 * binds to AnormAltimetryDao by default.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormAltimetryDao
import model.AltimetrySystem

@ImplementedBy(classOf[AnormAltimetryDao])
trait AltimetryDao {
  def getQualitoAltitude(codeQualito : Double) : Option[Double]
  def getPiezoAltitude(codePiezo : Double) : Option[Double]

  def getByStation(codePiezo : Double) : Seq[AltimetrySystem]

}
