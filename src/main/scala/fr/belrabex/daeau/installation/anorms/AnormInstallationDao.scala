/*
 * Loads one aep_installations row by its code and, only when it exists, fills its two link lists
 * with two more queries on the same connection: parcels from lien_installations_info_geo and
 * drought sectors from agri_prel. An unknown id gives None without running the link queries.
 */
package fr.belrabex.daeau.installation.anorms

import anorm.SqlParser.get
import anorm._
import fr.belrabex.daeau.installation.domain.{InstallationGeo, InstallationSampleCharacteristics, InstallationWithLinks}
import fr.belrabex.daeau.installation.itf.InstallationDao
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormInstallationDao @Inject()(implicit database: Database) extends InstallationDao {

  /**
   * singleOpt throws if more than one row carries this code.
   */
  override def getWithLinks(id: Int): Option[InstallationWithLinks] = database.withConnection { implicit c =>
    SQL"""select codeinstallation, identifiant, nom, codecommune, localisation, x, y, typeprojection, codeuge, codesousuge,
            codeproprietaire, commentaire from aep_installations where codeinstallation = $id"""
      .as(InstallationWithLinks.parser.singleOpt)
      .map { installation =>
        val geo = SQL"select parcelle, section from lien_installations_info_geo where codeinstallation = $id"
          .as((get[Option[String]]("parcelle") ~ get[Option[String]]("section")).map { case p ~ s => InstallationGeo(p, s) }.*)
        val sample = SQL"select secteursecheresse from agri_prel where codeinstallation = $id"
          .as(get[Option[Int]]("secteursecheresse").map(InstallationSampleCharacteristics).*)
        // Both links are set to Some even when nothing matched, so a found installation with no
        // parcels carries Some(Seq()), not None.
        installation.copy(link_geo = Some(geo), link_sampleCharacteristics = Some(sample))
      }
  }
}
