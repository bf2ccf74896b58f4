package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormBookmarksSpecificDao

/**
 * Resolves a numeric key id to an optional name through AnormBookmarksSpecificDao.
 */
@ImplementedBy(classOf[AnormBookmarksSpecificDao])
trait BookmarksExportSpecificDao {
  def getMatKeyName(keyId : Double) : Option[String]
}
