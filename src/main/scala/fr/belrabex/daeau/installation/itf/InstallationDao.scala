/*
 * Declares the installation lookup and binds it through Guice to AnormInstallationDao.
 */
package fr.belrabex.daeau.installation.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.installation.anorms.AnormInstallationDao
import fr.belrabex.daeau.installation.domain.InstallationWithLinks

@ImplementedBy(classOf[AnormInstallationDao])
trait InstallationDao {
  def getWithLinks(id: Int): Option[InstallationWithLinks]
}
