/*
 * Turns a tank record into a flat, display-ready water storage entry, built either from a
 * sampling-point tank or from a declaration tank. Both auxiliary constructors resolve codes
 * through the implicit DAOs and apply the same conversions: type name lookup, capacity formatted
 * by thousands, Sandre labels for filling mode and type, and a filling-period text. The companion
 * object supplies the Play JSON format.
 */
package domain.edition.agri.declaration.samplingPoint

import ai.x.play.json.Jsonx
import fr.belrabex.daeau.agri_mobile.links.declaration.installation.tank.DeclarationTankWithLinks
import fr.belrabex.daeau.agri_mobile.links.exploitation.samplingPoint.sampleTank.SampleTankWithLinks
import fr.belrabex.daeau.agri_mobile.referencial.tank.AgriTankDao
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format
import util.{EditionUtil, StringUtil}

/**
 * Text fields such as fillingMode and comment default to Some("") rather than None.
 */
case class EditionWaterStorage(idWaterStorage: Option[Long] = None,
                               referenceWaterStorage: Option[String] = None,
                               typeWaterStorage: Option[String] = None,
                               capacity: Option[String] = None,
                               recoveryFlow: Option[String] = None,
                               fillingMode: Option[String] = Some(""),
                               fillingType: Option[String] = Some(""),
                               fillingPeriod: Option[String] = Some(""),
                               percentUsagePart: Option[Double] = None,
                               comment: Option[String] = Some("")) {
  /**
   * The tank's own id serves as the reference. A missing filling mode or type is looked up as code
   * 0.
   */
  def this(sampleTank: SampleTankWithLinks)(implicit sandreCodeDao: SandreCodeDao, agriTankDao: AgriTankDao) =
    // Recovery flow is printed with a comma decimal and a trailing ",0" removed, so 12.0 becomes
    // "12" and 12.5 becomes "12,5".
    this(sampleTank.idTank, sampleTank.id, if (sampleTank.tankType.isDefined)
      agriTankDao.getAgriTanksType(sampleTank.tankType.get) map (tank_type =>
        tank_type.name.getOrElse("")) else Some(""),
      StringUtil.getThousandFormatNullable(sampleTank.capacity),
      sampleTank.recoveryFlow map(_.toString.replace('.', ',').stripSuffix(",0")),
      Some(EditionUtil.getSandreLabel(
        sandreCodeDao.findByCode(
          "PREL_AGRI.MODE_REMPLISSAGE", sampleTank.fillingMode getOrElse 0)
      )),
      Some(EditionUtil.getSandreLabel(
        sandreCodeDao.findByCode(
          "PREL_AGRI.TYPE_REMPLISSAGE", sampleTank.fillingType getOrElse 0)
      )),
      Some(sampleTank.link_periodes.getOrElse(Seq()).foldLeft("") {(acc, sample_tank_periode) =>
        // Period id 1 replaces the accumulator with its label. Period id 2 appends a space and the
        // detail label keyed by idNbPeriode. Any other id resets the text to "". Order therefore
        // matters: [1, 2 with nb 3] yields the label for 1, a space, then detail 3, while an id 1
        // placed last discards earlier details. An empty list gives "".
        if(sample_tank_periode.idPeriode.getOrElse(-1) == 1) EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.PERIODE_REMPLISSAGE", sample_tank_periode.idPeriode.map(_.toInt).getOrElse(-1)))
        else if(sample_tank_periode.idPeriode.getOrElse(-1) == 2) acc + " " + EditionUtil.getSandreLabel(sandreCodeDao.findByCode("USAGES.PERIODES_DETAILS",sample_tank_periode.idNbPeriode.map(_.toInt).getOrElse(-1)))
        else ""
      }
      ), sampleTank.usedPercentage, sampleTank.comment
    )

  /**
   * Same conversions as the sampling-tank constructor, but the reference comes from the ref
   * argument instead of the tank.
   */
  def this(updatedTank: DeclarationTankWithLinks, ref: Option[String])(implicit sandreCodeDao: SandreCodeDao, agriTankDao: AgriTankDao) =
    this(updatedTank.idTank, ref, if (updatedTank.tankType.isDefined)
      agriTankDao.getAgriTanksType(updatedTank.tankType.get) map (tank_type =>
        tank_type.name.getOrElse("")) else Some(""),
      StringUtil.getThousandFormatNullable(updatedTank.capacity),
      updatedTank.recoveryFlow map(_.toString.replace('.', ',').stripSuffix(",0")),
      Some(EditionUtil.getSandreLabel(
        sandreCodeDao.findByCode(
          "PREL_AGRI.MODE_REMPLISSAGE", updatedTank.fillingMode getOrElse 0)
      )),
      Some(EditionUtil.getSandreLabel(
        sandreCodeDao.findByCode(
          "PREL_AGRI.TYPE_REMPLISSAGE", updatedTank.fillingType getOrElse 0)
      )),
      Some(updatedTank.link_periodes.getOrElse(Seq()).foldLeft("") {(acc, declaration_tank_periode) =>
        // Follows the same fold rules as the sampling-tank periods: id 1 restarts the text, id 2
        // appends a detail, any other id clears it.
        if(declaration_tank_periode.idPeriode.getOrElse(-1) == 1) EditionUtil.getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.PERIODE_REMPLISSAGE", declaration_tank_periode.idPeriode.map(_.toInt).getOrElse(-1)))
        else if(declaration_tank_periode.idPeriode.getOrElse(-1) == 2) acc + " " + EditionUtil.getSandreLabel(sandreCodeDao.findByCode("USAGES.PERIODES_DETAILS",declaration_tank_periode.idNbPeriode.map(_.toInt).getOrElse(-1)))
        else ""
      }
      ), updatedTank.usedPercentage, updatedTank.comment
    )
}

object EditionWaterStorage {
  /**
   * Derives both reading and writing from the case class fields.
   */
  implicit val format: Format[EditionWaterStorage] = Jsonx.formatCaseClass[EditionWaterStorage]
}
