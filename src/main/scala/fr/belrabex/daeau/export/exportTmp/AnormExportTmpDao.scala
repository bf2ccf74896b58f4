/*
 * Reads an export job's row from exports_tmp and records its progress, then its final status and
 * file name.
 */
package fr.belrabex.daeau.export.exportTmp

import anorm._
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormExportTmpDao @Inject()(implicit database: Database) extends ExportTmpDao {

  override def get(id: Long): Option[ExportTmp] = database.withConnection { implicit c =>
    SQL"select id, typeexport, parametres, typestation from exports_tmp where id = $id".as(ExportTmp.parser.singleOpt)
  }

  override def setProgress(id: Long, progress: Double): Int = database.withConnection { implicit c =>
    SQL"update exports_tmp set progression = $progress where id = $id".executeUpdate()
  }

  override def setResult(id: Long, status: String, fileName: Option[String]): Int = database.withConnection { implicit c =>
    // A None fileName writes a null fichier; each update returns 0 when no row has the id.
    SQL"update exports_tmp set statut = $status, fichier = $fileName where id = $id".executeUpdate()
  }
}
