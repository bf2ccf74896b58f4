package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormInstallationDao
import fr.belrabex.daeau.export.ExportedData
import model.ExportStepBasins

/**
 * Reads installation data for a list of ids as nested ExportedData sequences, and reads the step
 * basins for a single id.
 */
@ImplementedBy(classOf[AnormInstallationDao])
trait InstallationDao {

  def getInstallationsDataFull(ids : Seq[Int]) : Seq[Seq[ExportedData]]
  def getStepBasins(id : Int) : Seq[ExportStepBasins]

}
