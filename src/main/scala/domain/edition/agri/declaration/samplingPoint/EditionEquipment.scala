/*
 * Turns a material and its pump into the display row of an equipment on a sampling point. Every
 * field has a default, so an empty instance serialises as a blank row. The main constructor does
 * the following: translates mobility and pump type codes into Sandre labels, writes flows with a
 * decimal comma, resolves the installation's town name and builds the shared marker from the
 * material's isShared flag and nbShared. The second constructor reuses it with a pump that carries
 * nothing but an id.
 */
package domain.edition.agri.declaration.samplingPoint

import fr.belrabex.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
import fr.belrabex.daeau.installation.domain.InstallationWithLinks
import fr.belrabex.daeau.materiel.domain.model.pump.Pump
import fr.belrabex.daeau.materiel.domain.model.variousMateriel.VariousMateriel
import fr.belrabex.daeau.materiel.itf.variousMateriel.VariousMaterielTypeDao
import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import oasis.util.OasisUtil
import play.api.libs.json.{Format, Json}
import util.EditionUtil

/**
 * A pump on a sampling point, flattened into display strings. Built empty, it is a blank row for
 * the declarant to fill in. isShared reads as in EditionCountingEquipment, e.g. "OUI (3)".
 */
case class EditionEquipment(idEquipment: Option[Int] = None,
                            numberEquipment: Option[String] = None,
                            serialNumberEquipment: Option[String] = None,
                            typeEquipment: Option[String] = None,
                            mobilityEquipment: Option[String] = None,
                            pumpType: Option[String] = None,
                            maxFlow: Option[String] = None,
                            operatingFlow: Option[String] = None,
                            watershed: Option[String] = None,
                            cadastre: Option[String] = None,
                            codeInstallation: Option[String] = None,
                            nameInstallation: Option[String] = None,
                            cityInstallation: Option[String] = None,
                            isShared: Option[String] = None,
                            nbShared: Int = 1,
                            commentEquipment: Option[String] = None,
                            updateDate: Option[String] = None) {

  /**
   * The material type text comes from OasisUtil.getVariousMatType, and the update date is printed
   * as dd/MM/YYYY. maxFlow and operatingFlow become text by replacing the dot in toString, e.g.
   * 12.5 becomes "12,5". nbShared is stored as given and is also printed in the shared marker when
   * it is above 1.
   */
  def this(variousMateriel: VariousMateriel, pump: Pump, watershed: Option[String], cadastre: Option[String],
           installation: InstallationWithLinks, sample: Option[InstallationSample], nbShared: Int,
           sandreCodeDao: SandreCodeDao, variousMaterielTypeDao: VariousMaterielTypeDao, cityDao: CityDao) =
    this(
      Some(variousMateriel.id),
      variousMateriel.reference,
      variousMateriel.serialNumber,
      OasisUtil.getVariousMatType(variousMateriel),
      variousMateriel.mobilityCode.map(c => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("MAT.MOBILITE", c))),
      pump.pumpType.map(t => EditionUtil.getSandreLabel(sandreCodeDao.findByCode("POMPES.TYPE", t))),
      pump.maxFlow.map(_.toString.replace('.', ',')),
      pump.operatingFlow.map(_.toString.replace('.', ',')),
      watershed,
      cadastre,
      installation.code,
      installation.name,
      cityDao.get(installation.townCode.getOrElse("")).flatMap(_.name),
      variousMateriel.isShared match {
        // The shared flag is unknown, so only the count is shown. For example, nbShared 3 gives
        // "(3)" and nbShared 1 gives an empty string.
        case None => Some(if (nbShared > 1) s"($nbShared)" else "")
        // The material is not shared: the text is "NON " followed by the count when it is above 1.
        // For example, nbShared 2 gives "NON (2)" and nbShared 1 gives "NON " with its trailing
        // space.
        case Some(false) => Some(s"NON ${if (nbShared > 1) s"($nbShared)" else ""}")
        // The material is shared: same layout with OUI, e.g. nbShared 3 gives "OUI (3)" and
        // nbShared 1 gives "OUI ".
        case Some(true) => Some(s"OUI ${if (nbShared > 1) s"($nbShared)" else ""}")
      },
      nbShared,
      variousMateriel.comment,
      variousMateriel.updateDate.map(_.toString("dd/MM/YYYY")))

  /**
   * An equipment without pump details: the pump fields stay empty.
   */
  def this(variousMateriel: VariousMateriel, watershed: Option[String], cadastre: Option[String],
           installation: InstallationWithLinks, sample: Option[InstallationSample], nbShared: Int,
           sandreCodeDao: SandreCodeDao, variousMaterielTypeDao: VariousMaterielTypeDao, cityDao: CityDao) =
    // Delegates with a Pump built from the material's id and None for its other three arguments.
    // The pump type and flow columns are then derived from those empty values.
    this(variousMateriel, Pump(variousMateriel.id, None, None, None), watershed, cadastre, installation, sample, nbShared,
      sandreCodeDao, variousMaterielTypeDao, cityDao)
}

object EditionEquipment {
  /**
   * The macro-derived Format uses field names as JSON keys. Because of the defaults, JSON missing
   * nbShared is not required to fail.
   */
  implicit val format: Format[EditionEquipment] = Json.format[EditionEquipment]
}
