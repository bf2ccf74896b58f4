/*
 * Builds a JSON-ready view of an installation's protection by turning each coded attribute of a
 * Protection into its readable Sandre label.
 */
package domain.edition.installation.links

import ai.x.play.json.Jsonx
import domain.edition.installation.util.EditionInstallationUtil
import fr.belrabex.daeau.installation.links.protection.Protection
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao

case class EditionProtection (idStation: Option[Long],
                              protection: Option[String],
                              protectionType: Option[String],
                              deconnexion: Option[String],
                              placing: Option[String]) {
  /**
   * Looks up each code in its own Sandre list through the implicit dao. The protection field is
   * filled from prot.system's label.
   */
  def this(prot: Protection)(implicit sandreCodeDao: SandreCodeDao) { this (
    Some(prot.idStation),
    EditionInstallationUtil.getSandreLabel("INSTALLATIONS.TYPEPROTECTION", prot.system),
    EditionInstallationUtil.getSandreLabel("INSTALLATIONS.PROTECTION", prot.protectionType),
    EditionInstallationUtil.getSandreLabel("INSTALLATIONS.DECONNEXION", prot.deconnexion),
    EditionInstallationUtil.getSandreLabel("INSTALLATIONS.EMPLACEMENT", prot.placing))
  }
}

object EditionProtection {
  /**
   * The Jsonx macro derives the Play JSON Format for this case class.
   */
  implicit val format = Jsonx.formatCaseClass[EditionProtection]
}
