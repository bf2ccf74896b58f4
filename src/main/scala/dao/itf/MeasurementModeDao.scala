package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormMeasurementModeDao
import model.piezometer.MeasurementMode

/**
 * Writes and reads the MeasurementMode list of one piezometer, identified by an integer id.
 */
@ImplementedBy(classOf[AnormMeasurementModeDao])
trait MeasurementModeDao {
  def insert(idPiezo: Int, measurements : Seq[MeasurementMode]) : Unit
  def getByStation(idPiezo: Int) : Seq[MeasurementMode]
}
