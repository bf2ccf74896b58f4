package controllers.fileExport

import javax.inject.Inject

import domain.edition.installation.EditionInstallation
import fr.belrabex.daeau.installation.itf.InstallationDao
import fr.belrabex.daeau.referentials.city.itf.CityDao
import org.joda.time.DateTime

class InstallationEdition @Inject() (implicit installationDao: InstallationDao, cityDao: CityDao) {

  /**
   * Returns the visit sheet of the installation for the campaign and the PDF file name. For code
   * "F12" and campaign 3 the name is "F12_visite_3.pdf". Throws if the installation is missing.
   */
  def getExportInstallationVisit(campaignCode: Long, idInstallation: Int, user: String): (EditionInstallation, String) = {
    val installation = installationDao.getWithLinks(idInstallation).get
    val edition = new EditionInstallation(installation, campaignCode, user, new DateTime().toString("dd/MM/YYYY"))
    (edition, s"${installation.code.getOrElse("")}_visite_$campaignCode.pdf")
  }
}
