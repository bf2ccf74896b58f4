package fr.belrabex.daeau.export.exportTmp

import com.google.inject.ImplementedBy

/**
 * The exports run as jobs: the job reads its export, then writes its progress (0 to 100) and at
 * the end its state (a JobState value) with the name of the file it made.
 */
@ImplementedBy(classOf[AnormExportTmpDao])
trait ExportTmpDao {
  def get(id: Long): Option[ExportTmp]

  def setProgress(id: Long, progress: Double): Int

  def setResult(id: Long, status: String, fileName: Option[String]): Int
}
