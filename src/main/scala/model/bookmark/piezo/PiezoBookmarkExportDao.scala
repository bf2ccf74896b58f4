/*
 * Contract for fetching a piezometer's historical daily-peak min and max.
 */
package model.bookmark.piezo

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormPiezoBookmarkExportDao])
trait PiezoBookmarkExportDao {
  def getMinMaxHisto(id: Int): Option[(Double, Double)]
}
