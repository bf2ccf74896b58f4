package fr.belrabex.daeau.agri_mobile.links.declaration.installation.usage

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormInstallationUsageProvisionalDao])
trait InstallationUsageProvisionalDao {
  /**
   * The annual volume that f_calculebesoin estimates for the usage in this UGE, None when it has
   * no reference to estimate from.
   */
  def getCalculatedVolume(usage: InstallationUsageProvisional, uge: Int): Option[Double]
}
