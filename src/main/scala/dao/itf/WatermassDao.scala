package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormWatermassDao
import model.{WaterMassLinkPiezometer, WaterMassLinkQualitometer}

/**
 * Returns the optional water-mass link of a station, with separate numeric-code lookups and result
 * types for piezometers and qualitometers.
 */
@ImplementedBy(classOf[AnormWatermassDao])
trait WatermassDao {
  def getByStationPiezo(codePiezo : Double) : Option[WaterMassLinkPiezometer]
  def getByStationQualito(codeQualito : Double) : Option[WaterMassLinkQualitometer]
}
