package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormLocalisationDao

/**
 * Returns optional Z-axis values for a qualitometer or a piezometer, each looked up by a numeric
 * code.
 */
@ImplementedBy(classOf[AnormLocalisationDao])
trait LocalisationDao {
  def getQualitoZAxis(codeQualito: Double): Option[Double]

  def getPiezoZAxis(codePiezo : Double) : Option[Double]
}
