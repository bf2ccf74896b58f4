/*
 * Defines the installation record, its parcel and sampling link types, and the Anorm parser that
 * reads the twelve aep_installations columns by name. The parser leaves link_geo and
 * link_sampleCharacteristics at their None defaults; AnormInstallationDao fills them afterwards
 * with their own queries. Only codeinstallation must be non-null; every other column becomes an
 * Option.
 */
package fr.belrabex.daeau.installation.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** The cadastral parcel of an installation (lien_installations_info_geo). */
case class InstallationGeo(parcel: Option[String], section: Option[String])

/** The sampling characteristics of an installation (agri_prel). */
case class InstallationSampleCharacteristics(droughtSector: Option[Int])

/** An installation (aep_installations) with its parcels and sampling characteristics. */
case class InstallationWithLinks(id: Long, code: Option[String], name: Option[String], townCode: Option[String],
                                 location: Option[String], x: Option[Double], y: Option[Double],
                                 projection: Option[Double], managementCode: Option[Long],
                                 subManagementCode: Option[Long], ownerCode: Option[Int], comments: Option[String],
                                 link_geo: Option[Seq[InstallationGeo]] = None,
                                 link_sampleCharacteristics: Option[Seq[InstallationSampleCharacteristics]] = None)

object InstallationWithLinks {
  val parser: RowParser[InstallationWithLinks] = {
    // Column names differ from field names: identifiant becomes code, codeuge managementCode,
    // codesousuge subManagementCode and codeproprietaire ownerCode.
    get[Long]("codeinstallation") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") ~
      get[Option[String]]("codecommune") ~ get[Option[String]]("localisation") ~ get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~ get[Option[Double]]("typeprojection") ~ get[Option[Long]]("codeuge") ~
      get[Option[Long]]("codesousuge") ~ get[Option[Int]]("codeproprietaire") ~ get[Option[String]]("commentaire") map {
      // The pattern must follow the chain order above; swapping two fields of the same type, such
      // as x and y, would still compile.
      case id ~ code ~ name ~ townCode ~ location ~ x ~ y ~ projection ~ managementCode ~ subManagementCode ~ ownerCode ~
        comments =>
        InstallationWithLinks(id, code, name, townCode, location, x, y, projection, managementCode, subManagementCode,
          ownerCode, comments)
    }
  }
}
