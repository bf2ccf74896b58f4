/*
 * Builds the visit sheet of an installation for a campaign and converts it to and from JSON. It
 * can be built from its fields, or from an InstallationWithLinks through the second constructor,
 * which looks up the city name through an implicit CityDao. The companion's macro Format keeps the
 * field names as JSON keys.
 */
package domain.edition.installation

import fr.belrabex.daeau.installation.domain.InstallationWithLinks
import fr.belrabex.daeau.referentials.city.itf.CityDao
import play.api.libs.json.{Format, Json}

/**
 * The visit sheet of an installation for a campaign: the installation's identity and place, with
 * the campaign and the user who asked for the sheet.
 */
case class EditionInstallation(idInstallation: Long,
                               codeInstallation: Option[String],
                               nameInstallation: Option[String],
                               townCode: Option[String],
                               cityInstallation: Option[String],
                               location: Option[String],
                               cadastre: Option[String],
                               x: Option[String],
                               y: Option[String],
                               comment: Option[String],
                               campaignCode: Long,
                               user: String,
                               editionDate: String) {

  /**
   * The city name comes from cityDao.get on the town code, or on the empty string when there is
   * none. The cadastre uses only the first geo link, joining parcel and section with a space, and
   * a missing part becomes empty: parcel "12" with no section gives "12 ". Coordinates are written
   * with a decimal comma, so 4.5 becomes "4,5".
   */
  def this(installation: InstallationWithLinks, campaignCode: Long, user: String, editionDate: String)(implicit cityDao: CityDao) =
    this(
      installation.id,
      installation.code,
      installation.name,
      installation.townCode,
      cityDao.get(installation.townCode.getOrElse("")).flatMap(_.name),
      installation.location,
      installation.link_geo.flatMap(_.headOption).map(geo => geo.parcel.getOrElse("") + " " + geo.section.getOrElse("")),
      installation.x.map(_.toString.replace('.', ',')),
      installation.y.map(_.toString.replace('.', ',')),
      installation.comments,
      campaignCode,
      user,
      editionDate)
}

object EditionInstallation {
  implicit val format: Format[EditionInstallation] = Json.format[EditionInstallation]
}
