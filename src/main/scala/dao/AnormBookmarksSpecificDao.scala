/*
 * Reads the mat_cles label for a numeric key code via Anorm over Play's Database.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.BookmarksExportSpecificDao
import fr.belrabex.rabbitmq.util.LogUtil
import play.api.db.Database

class AnormBookmarksSpecificDao @Inject()(implicit logUtil: LogUtil, database: Database) extends BookmarksExportSpecificDao {
  override def getMatKeyName(keyId: Double): Option[String] = {
    database.withConnection { implicit c =>
      // limit 1 keeps singleOpt from failing on duplicate codes, and no row gives None.
      SQL"select libelle from mat_cles where codecle = $keyId limit 1"
        .as(SqlParser.scalar[String].singleOpt)
    }
  }
}
