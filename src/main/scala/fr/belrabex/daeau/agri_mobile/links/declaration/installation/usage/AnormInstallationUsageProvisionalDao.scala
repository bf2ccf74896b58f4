/*
 * Asks the database function f_calculebesoin for the volume of a requested usage.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.installation.usage

import anorm.SqlParser.scalar
import anorm._
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormInstallationUsageProvisionalDao @Inject()(implicit database: Database) extends InstallationUsageProvisionalDao {

  override def getCalculatedVolume(usage: InstallationUsageProvisional, uge: Int): Option[Double] = database.withConnection { implicit c =>
    // Each None field is passed as SQL null. single expects the one row that a select of a
    // function returns, and a null result becomes None.
    SQL"""select f_calculebesoin(${usage.idCulture}, ${usage.area}, $uge, ${usage.irrigationMode}, ${usage.groundType},
                                 ${usage.groundDepth}, ${usage.nbRotation}, ${usage.requestPrelevement}, ${usage.requestYear})"""
      .as(scalar[Option[Double]].single)
  }
}
