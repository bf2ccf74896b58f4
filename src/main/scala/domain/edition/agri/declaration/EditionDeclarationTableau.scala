/*
 * Holds the data for a declaration table edition: sampling points, users, equipment rows, pump
 * rows, ground types, year and user details. The secondary constructor builds two row lists from
 * the installations. The first has one row for each counting equipment matched to a pump. The
 * second has one row for each installation, listing its pump numbers. Both lists are sorted by
 * equipment number, installation code and counting equipment number. The companion provides the
 * play-json format.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Jsonx
import fr.belrabex.daeau.referentials.sandreCode.model.SandreCode
import fr.belrabex.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional

case class EditionDeclarationTableau (link_declarationInstallation: Option[Seq[EditionSamplingPoint]] = None,
                                      link_users: Option[Seq[EditionUser]] = None,
                                      link_equipmentsInst: Option[Seq[EditionEquipmentInst]],
                                      link_pumpsInst: Option[Seq[EditionEquipmentInst]],
                                      link_groundTypes: Seq[SandreCode],
                                      year: Option[Int],
                                      codification:  Option[String],
                                      nameUser : Option[String],
                                      addressUser : Option[String],
                                      additionalAddressUser: Option[String],
                                      cityUser : Option[String],
                                      postalCodeUser : Option[String],
                                      organizationName: Option[String] = None,
                                      organizationDepartment: Option[String] = None
                                     ) {

  // Builds the equipment tables from the declared installations; user fields come from the first user
  def this(link_declarationInstallation: Option[Seq[EditionSamplingPoint]],
           link_users: Option[Seq[EditionUser]],
           volumes: Option[Seq[EditionEmptyVolume]],
           volumesAntifreeze: Option[Seq[InstallationUsageProvisional]],
           groundTypes: Seq[SandreCode],
           year: Option[Int],
           codification:  Option[String]) {
    // The user fields below take the first user, and stay empty when link_users is None or empty.
    this(
      link_declarationInstallation,
      link_users,
      Some(link_declarationInstallation.getOrElse(Seq()).flatMap(i => {
          // Installations must carry an idInstallation, since `.get` throws NoSuchElementException
          // when it is None; the first volume with the same id is used.
          val volume = volumes.getOrElse(Seq()).find(v => v.idInstallation == i.idInstallation.get)
          // Only the first matching provisional usage counts, and its requestedYearVolume may
          // itself be None.
          val volumeAntifreeze = volumesAntifreeze.getOrElse(Seq()).find(v => v.idInstallation == i.idInstallation.get) match {
            case Some(v) => v.requestedYearVolume
            case _ => None
          }
          i.link_countingEquipments.getOrElse(Seq()).flatMap(c => {
            // The differing fallbacks -2 and -1 stop a pump without idEquipment from pairing with
            // a counter without idPump; counters whose pump is not found produce no row.
            i.link_equipments.getOrElse(Seq()).find(p => p.idEquipment.getOrElse(-2) == c.idPump.getOrElse(-1)) match {
              case Some(pump) =>
                // Each matched counter and pump pair becomes one row, so a pump read by two
                // counters yields two rows.
                Some(new EditionEquipmentInst(i, pump, Some(c), volume, groundTypes, year, volumeAntifreeze))
              case _ =>
                None
            }
          })
        }).sortBy(e => (e.numberEquipment, e.codeInstallation, e.numberCountingEquipment))
      ),
      Some(link_declarationInstallation.getOrElse(Seq()).map(i => {
        val volume = volumes.getOrElse(Seq()).find(v => v.idInstallation == i.idInstallation.get)
        val volumeAntifreeze = volumesAntifreeze.getOrElse(Seq()).find(v => v.idInstallation == i.idInstallation.get) match {
          case Some(v) => v.requestedYearVolume
          case _ => None
        }
        // Pump numbers are joined in declaration order, and a missing number leaves an empty slot,
        // e.g. "P1, , P3".
        val pumpsNames: String = i.link_equipments.getOrElse(Seq()).map(x => {
          x.numberEquipment.getOrElse("")
        }).mkString(", ")
          // Every installation yields exactly one row here, even one without pumps, where
          // pumpsNames is "".
          new EditionEquipmentInst(i, Some(pumpsNames), volume, groundTypes, year, volumeAntifreeze)
      }).sortBy(e => (e.numberEquipment, e.codeInstallation, e.numberCountingEquipment))
      ),
      groundTypes,
      year,
      codification,
      link_users.getOrElse(Seq()).headOption.flatMap(_.nameUser),
      link_users.getOrElse(Seq()).headOption.flatMap(_.addressUser),
      link_users.getOrElse(Seq()).headOption.flatMap(_.additionalAddressUser),
      link_users.getOrElse(Seq()).headOption.flatMap(_.cityUser),
      link_users.getOrElse(Seq()).headOption.flatMap(_.postalCodeUser),
      link_users.getOrElse(Seq()).headOption.flatMap(_.organizationName),
      link_users.getOrElse(Seq()).headOption.flatMap(_.organizationDepartment)
    )
  }
}

object EditionDeclarationTableau {
  /**
   * The JSON format comes from Jsonx, which handles case classes with more fields than play-json's
   * own macro accepts.
   */
  implicit val format = Jsonx.formatCaseClass[EditionDeclarationTableau]
}
