/*
 * Builds a flat, display-ready record of one counting device on a sampling point, for use in a
 * declaration edition. The primary constructor gives every field a default, so each auxiliary
 * constructor sets only what its sources supply. The six auxiliary constructors draw on a
 * VariousMateriel, optionally a Counter, an UpdatedCounter, and a sequence of MaterielChronicle.
 * They turn raw values into text: dates as dd/MM/YYYY, sharing and impossibility flags as OUI/NON
 * labels, and coefficients with comma decimals. Chronicles are split into index and volume
 * entries, and totals are computed from them. The companion object exposes the JSON format for the
 * whole record.
 */
package domain.edition.agri.declaration.samplingPoint

import java.sql.Connection

import ai.x.play.json.Jsonx
import domain.edition.agri.declaration.samplingPoint.countingEquipment.EditionCountIndex
import domain.edition.agri.declaration.samplingPoint.equipment.EditionCountVolume
import fr.belrabex.daeau.agri_mobile.links.declaration.updatedCounter.UpdatedCounter
import fr.belrabex.daeau.materiel.domain.model.counter.Counter
import fr.belrabex.daeau.materiel.domain.model.variousMateriel.VariousMateriel
import fr.belrabex.daeau.materiel.domain.model.MaterielChronicle
import fr.belrabex.daeau.materiel.itf.variousMateriel.VariousMaterielTypeDao
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import oasis.util.OasisUtil
import util.{EditionUtil, StringUtil}

/**
 * Most fields are Option and default to empty, except nbShared (1), ima (Some("NON")) and
 * assignmentRate (Some("")). Fields ending in Db hold raw numbers, while totalIndex and the other
 * String fields hold text ready to print. The two link lists stay None unless a chronicle-based
 * constructor fills them.
 */
case class EditionCountingEquipment(
                                     idCountingEquipment: Option[Int] = Option.empty,
                                     numberCountingEquipment: Option[String] = Option.empty,
                                     serialNumberCountingEquipment: Option[String] = Option.empty,
                                     typeCountingEquipment: Option[String] = Option.empty,
                                     oasisTypeCountingEquipment: Option[String] = Option.empty,
                                     brandCountingEquipment: Option[String] = Option.empty,
                                     readingCoeffCountingEquipment: Option[String] = Option.empty,
                                     referenceCountingEquipment: Option[String] = Option.empty,
                                     codificationAE: Option[String] = Option.empty,
                                     installationYearCountingEquipment: Option[String] = Option.empty,
                                     revisionYearCountingEquipment: Option[String] = Option.empty,
                                     commentCountingEquipment: Option[String] = Option.empty,
                                     isShared: Option[String] = Option.empty,
                                     nbShared: Int = 1,
                                     updateDate: Option[String] = Option.empty,
                                     totalIndexDb: Option[Double] = Option.empty,
                                     totalEstimatedDb: Option[Double] = Option.empty,
                                     totalIndex: Option[String] = Option.empty,
                                     lastIndexPrevYear: Option[Double] = Option.empty,
                                     lastIndexJune: Option[Double] = Option.empty,
                                     lastIndexJuly: Option[Double] = Option.empty,
                                     lastIndexAug: Option[Double] = Option.empty,
                                     lastIndexSept: Option[Double] = Option.empty,
                                     idPump: Option[Int] = Option.empty,
                                     ima: Option[String] = Option.apply("NON"),
                                     assignmentRate: Option[String] = Option.apply(""),
                                     link_count_index: Option[Seq[EditionCountIndex]] = Option.empty,
                                     link_count_volume: Option[Seq[EditionCountVolume]] = Option.empty
                                   ) {

  /**
   * Maps a VariousMateriel alone, taking the device type from OasisUtil.getVariousMatType. No
   * brand, reading coefficient, installation or revision date, totals or chronicles are set.
   * assignmentRate and ima therefore keep their defaults of "" and "NON". The two DAOs are taken
   * implicitly and are in implicit scope for the calls in the body.
   */
  def this(variousMateriel: VariousMateriel,
           codificationAE : Option[String],
           idPump: Int,
           lastIndexPrevYear: Option[Double],
           lastIndexJune: Option[Double],
           lastIndexJuly: Option[Double],
           lastIndexAug: Option[Double],
           lastIndexSept: Option[Double],
           nbShared: Int
          )
          (implicit variousMaterielTypeDao: VariousMaterielTypeDao,
           sandreCodeDao: SandreCodeDao) = {
    // numberCountingEquipment and referenceCountingEquipment both copy variousMateriel.reference.
    // The five monthly and previous-year indices are passed through unchanged, and idPump is
    // always wrapped in Some.
    this(
      numberCountingEquipment = variousMateriel.reference,
      serialNumberCountingEquipment = variousMateriel.serialNumber,
      typeCountingEquipment = OasisUtil.getVariousMatType(variousMateriel),
      referenceCountingEquipment = variousMateriel.reference,
      codificationAE = codificationAE,
      isShared = variousMateriel.isShared match {
        // With no sharing flag, only the count suffix is kept: nbShared 3 gives "(3)", and
        // nbShared 1 or less gives "".
        case None => Option.apply(if(nbShared > 1) s"(${nbShared})" else "")
        // The space after NON is always written, so nbShared 2 gives "NON (2)" and nbShared 1
        // gives "NON " with a trailing space.
        case Some(false) => Option.apply(s"NON ${if(nbShared > 1) s"(${nbShared})" else ""}")
        // Same pattern as the NON case: nbShared 4 gives "OUI (4)", and nbShared 1 gives "OUI ".
        case Some(true) => Option.apply(s"OUI ${if(nbShared > 1) s"(${nbShared})" else ""}")
      },
      oasisTypeCountingEquipment = OasisUtil.getOASISCoutingEquipmentType(variousMateriel),
      idCountingEquipment= Option.apply(variousMateriel.id),
      updateDate = variousMateriel.updateDate.map(_.toString("dd/MM/YYYY")),
      nbShared = nbShared,
      commentCountingEquipment = variousMateriel.comment,
      lastIndexPrevYear = lastIndexPrevYear,
      lastIndexJune = lastIndexJune,
      lastIndexJuly = lastIndexJuly,
      lastIndexAug = lastIndexAug,
      lastIndexSept = lastIndexSept,
      idPump = Option.apply(idPump))
  }

  /**
   * Same mapping as the VariousMateriel-only constructor, plus an explicit assignmentRate and the
   * device's chronicles. ima is set to "NON" explicitly rather than left to the default. Totals
   * are not computed here; only the chronicle lists are filled.
   */
  def this(variousMateriel: VariousMateriel,
           codificationAE : Option[String],
           link_chronicle: Seq[MaterielChronicle],
           idPump: Int,
           lastIndexPrevYear: Option[Double],
           lastIndexJune: Option[Double],
           lastIndexJuly: Option[Double],
           lastIndexAug: Option[Double],
           lastIndexSept: Option[Double],
           nbShared: Int,
           assignmentRate: Option[String]
          )
          (implicit variousMaterielTypeDao: VariousMaterielTypeDao,
           sandreCodeDao: SandreCodeDao) = {
    // Chronicles with measureType 2 become EditionCountIndex entries and those with measureType 1
    // become EditionCountVolume entries. Any other measureType is dropped. An empty chronicle
    // sequence yields Some of an empty list rather than None.
    this(
      numberCountingEquipment = variousMateriel.reference,
      serialNumberCountingEquipment = variousMateriel.serialNumber,
      typeCountingEquipment = OasisUtil.getVariousMatType(variousMateriel),
      referenceCountingEquipment = variousMateriel.reference,
      codificationAE = codificationAE,
      isShared = variousMateriel.isShared match {
        case None => Option.apply(if(nbShared > 1) s"(${nbShared})" else "")
        case Some(false) => Option.apply(s"NON ${if(nbShared > 1) s"(${nbShared})" else ""}")
        case Some(true) => Option.apply(s"OUI ${if(nbShared > 1) s"(${nbShared})" else ""}")
      },
      oasisTypeCountingEquipment = OasisUtil.getOASISCoutingEquipmentType(variousMateriel),
      idCountingEquipment= Option.apply(variousMateriel.id),
      updateDate = variousMateriel.updateDate.map(_.toString("dd/MM/YYYY")),
      nbShared = nbShared,
      commentCountingEquipment = variousMateriel.comment,
      lastIndexPrevYear = lastIndexPrevYear,
      lastIndexJune = lastIndexJune,
      lastIndexJuly = lastIndexJuly,
      lastIndexAug = lastIndexAug,
      lastIndexSept = lastIndexSept,
      idPump = Option.apply(idPump),
      ima = Option.apply("NON"),
      assignmentRate = assignmentRate,
      link_count_index = Option.apply(link_chronicle
        .filter(p => p.measureType == 2)
        .map(x => new EditionCountIndex(x))),
      link_count_volume = Option.apply(link_chronicle
        .filter(p => p.measureType == 1)
        .map(x => new EditionCountVolume(x))))
  }

  /**
   * Adds a Counter, which supplies the device type, brand, reading coefficient, and installation
   * and revision dates. The other fields still come from the VariousMateriel. No chronicles or
   * totals are set, and assignmentRate keeps its default "".
   */
  def this(variousMateriel: VariousMateriel,
           counter: Counter,
           codificationAE : Option[String],
           idPump: Int,
           lastIndexPrevYear: Option[Double],
           lastIndexJune: Option[Double],
           lastIndexJuly: Option[Double],
           lastIndexAug: Option[Double],
           lastIndexSept: Option[Double],
           nbShared: Int
          )
          (implicit variousMaterielTypeDao: VariousMaterielTypeDao,
           sandreCodeDao: SandreCodeDao) = {
    // A missing counterType falls back to 6, which is widened to Long before lookup. For the
    // reading coefficient, a value printing as 1.0 becomes "1,0" and then "1" once the trailing
    // ",0" is stripped; 2.5 becomes "2,5"; an absent coefficient stays None. ima becomes "OUI"
    // followed by the agency decision date when provenImpossibility is true. It is plain "OUI"
    // when that date is absent, and "NON" when the flag is false or missing.
    this(
      numberCountingEquipment = variousMateriel.reference,
      serialNumberCountingEquipment = variousMateriel.serialNumber,
      typeCountingEquipment = OasisUtil.getCoutingEquipmentType(Option.apply(counter.counterType.getOrElse(6).toLong)),
      brandCountingEquipment = counter.brand,
      readingCoeffCountingEquipment = counter.readingCoefficient.map(_.toString.replace('.', ',').replaceAll(",0$","")),
      referenceCountingEquipment = variousMateriel.reference,
      codificationAE = codificationAE,
      installationYearCountingEquipment = counter.installationDate.map(_.toString("dd/MM/YYYY")),
      revisionYearCountingEquipment = counter.revisionDate.map(_.toString("dd/MM/YYYY")),
      isShared = variousMateriel.isShared match {
        case None => Option.apply(if(nbShared > 1) s"(${nbShared})" else "")
        case Some(false) => Option.apply(s"NON ${if(nbShared > 1) s"(${nbShared})" else ""}")
        case Some(true) => Option.apply(s"OUI ${if(nbShared > 1) s"(${nbShared})" else ""}")
      },
      oasisTypeCountingEquipment = OasisUtil.getOASISCoutingEquipmentType(variousMateriel),
      idCountingEquipment= Option.apply(variousMateriel.id),
      updateDate = variousMateriel.updateDate.map(_.toString("dd/MM/YYYY")),
      nbShared = nbShared,
      commentCountingEquipment = variousMateriel.comment,
      lastIndexPrevYear = lastIndexPrevYear,
      lastIndexJune = lastIndexJune,
      lastIndexJuly = lastIndexJuly,
      lastIndexAug = lastIndexAug,
      lastIndexSept = lastIndexSept,
      idPump = Option.apply(idPump),
      ima = if(counter.provenImpossibility.getOrElse(false)) Option.apply(s"OUI${if(counter.agencyDecisionDate.isDefined) s" ${counter.agencyDecisionDate.get.toString("dd/MM/YYYY")}" else ""}") else Option.apply("NON"))
  }

  /**
   * Counter-based mapping that also computes totals and fills the chronicle lists. The
   * previous-year and monthly index fields are not set here, so they stay None. The Connection is
   * taken implicitly alongside the two DAOs.
   */
  def this(variousMateriel: VariousMateriel,
           counter: Counter,
           year: Double,
           codificationAE: Option[String],
           link_chronicle: Seq[MaterielChronicle],
           idPump: Int,
           nbShared: Int,
           assignmentRate: Option[String]
          )
          (implicit variousMaterielTypeDao: VariousMaterielTypeDao,
           sandreCodeDao: SandreCodeDao, c:Connection) = {
    // totalIndexDb is keyed by variousMateriel.id and counter.readingCoefficient. totalIndex
    // formats the result of an identical second call through StringUtil.getThousandFormatNullable,
    // so the arguments of the two calls must change together. totalEstimatedDb depends only on the
    // chronicles.
    this(
      numberCountingEquipment = variousMateriel.reference,
      serialNumberCountingEquipment = variousMateriel.serialNumber,
      typeCountingEquipment = OasisUtil.getCoutingEquipmentType(Option.apply(counter.counterType.getOrElse(6).toLong)),
      brandCountingEquipment = counter.brand,
      readingCoeffCountingEquipment = counter.readingCoefficient.map(_.toString.replace('.', ',').replaceAll(",0$","")),
      referenceCountingEquipment = variousMateriel.reference,
      codificationAE = codificationAE,
      installationYearCountingEquipment = counter.installationDate.map(_.toString("dd/MM/YYYY")),
      revisionYearCountingEquipment = counter.revisionDate.map(_.toString("dd/MM/YYYY")),
      isShared = variousMateriel.isShared match {
        case None => Option.apply(if(nbShared > 1) s"(${nbShared})" else "")
        case Some(false) => Option.apply(s"NON ${if(nbShared > 1) s"(${nbShared})" else ""}")
        case Some(true) => Option.apply(s"OUI ${if(nbShared > 1) s"(${nbShared})" else ""}")
      },
      oasisTypeCountingEquipment = OasisUtil.getOASISCoutingEquipmentType(variousMateriel),
      idCountingEquipment= Option.apply(variousMateriel.id),
      updateDate = variousMateriel.updateDate.map(_.toString("dd/MM/YYYY")),
      nbShared = nbShared,
      commentCountingEquipment = variousMateriel.comment,
      totalIndexDb= EditionUtil.getTotalIndexChronicles(variousMateriel.id, counter.readingCoefficient,link_chronicle),
      totalEstimatedDb= EditionUtil.getTotalEstimatedByReadMode(link_chronicle),
      totalIndex = StringUtil.getThousandFormatNullable(EditionUtil.getTotalIndexChronicles(variousMateriel.id, counter.readingCoefficient,link_chronicle)),
      idPump = Option.apply(idPump),
      ima = if(counter.provenImpossibility.getOrElse(false)) Option.apply(s"OUI${if(counter.agencyDecisionDate.isDefined) s" ${counter.agencyDecisionDate.get.toString("dd/MM/YYYY")}" else ""}") else Option.apply("NON"),
      assignmentRate = assignmentRate,
      link_count_index = Option.apply(link_chronicle
        .filter(p => p.measureType == 2)
        .map(x => new EditionCountIndex(x))),
      link_count_volume = Option.apply(link_chronicle
        .filter(p => p.measureType == 1)
        .map(x => new EditionCountVolume(x))))
  }

  /**
   * Maps an UpdatedCounter over a VariousMateriel, with no Counter available. The serial number,
   * type, brand, coefficient, dates, sharing flag, comment and id all come from updatedCounter.
   * The reference, OASIS type and update date still come from variousMateriel. ima is always "NON"
   * because there is no Counter to read provenImpossibility from.
   */
  def this(updatedCounter: UpdatedCounter,
           variousMateriel: VariousMateriel,
           year : Double,
           codificationAE : Option[String],
           link_chronicle: Seq[MaterielChronicle],
           idPump: Int,
           nbShared: Int,
           assignmentRate: Option[String]
          )
          (implicit variousMaterielTypeDao: VariousMaterielTypeDao,
           sandreCodeDao: SandreCodeDao, c:Connection) = {
    // The serial number is whatever OasisUtil.getSerialNumber returns for both sources, always
    // wrapped in Some. The type is looked up from updatedCounter.materielType as given, with no
    // fallback of 6. The id is updatedCounter.id converted with toInt, and it also keys the total
    // computation below.
    this(
      numberCountingEquipment = variousMateriel.reference,
      serialNumberCountingEquipment = Some(OasisUtil.getSerialNumber(variousMateriel, updatedCounter)),
      typeCountingEquipment = OasisUtil.getCoutingEquipmentType(updatedCounter.materielType),
      brandCountingEquipment = updatedCounter.brand,
      readingCoeffCountingEquipment = updatedCounter.readingCoefficient.map(_.toString.replace('.', ',').replaceAll(",0$","")),
      referenceCountingEquipment = variousMateriel.reference,
      codificationAE = codificationAE,
      installationYearCountingEquipment = updatedCounter.installationDate.map(_.toString("dd/MM/YYYY")),
      revisionYearCountingEquipment = updatedCounter.revisionDate.map(_.toString("dd/MM/YYYY")),
      isShared = updatedCounter.isShared match {
        // The sharing label follows the same rules as the other constructors but reads the flag
        // from updatedCounter instead of variousMateriel.
        case None => Option.apply(if(nbShared > 1) s"(${nbShared})" else "")
        case Some(false) => Option.apply(s"NON ${if(nbShared > 1) s"(${nbShared})" else ""}")
        case Some(true) => Option.apply(s"OUI ${if(nbShared > 1) s"(${nbShared})" else ""}")
      },
      oasisTypeCountingEquipment = OasisUtil.getOASISCoutingEquipmentType(variousMateriel),
      idCountingEquipment= Option.apply(updatedCounter.id.toInt),
      updateDate = variousMateriel.updateDate.map(_.toString("dd/MM/YYYY")),
      nbShared = nbShared,
      commentCountingEquipment = updatedCounter.comment,
      totalIndexDb = EditionUtil.getTotalIndexChronicles(updatedCounter.id, updatedCounter.readingCoefficient,link_chronicle),
      totalEstimatedDb = EditionUtil.getTotalEstimatedByReadMode(link_chronicle),
      totalIndex = StringUtil.getThousandFormatNullable(EditionUtil.getTotalIndexChronicles(updatedCounter.id, updatedCounter.readingCoefficient,link_chronicle)),
      idPump = Option.apply(idPump),
      ima = Option.apply("NON"),
      assignmentRate = assignmentRate,
      link_count_index = Option.apply(link_chronicle
        .filter(p => p.measureType == 2)
        .map(x => new EditionCountIndex(x))),
      link_count_volume = Option.apply(link_chronicle
        .filter(p => p.measureType == 1)
        .map(x => new EditionCountVolume(x))))
  }

  /**
   * Merges an UpdatedCounter with the stored Counter. Brand, installation date and revision date
   * come from updatedCounter when it defines them, and otherwise from counter. The reading
   * coefficient is read only from updatedCounter, so a None there stays None even if counter has
   * one. ima still comes from counter's provenImpossibility and agencyDecisionDate.
   */
  def this(updatedCounter: UpdatedCounter,
           variousMateriel: VariousMateriel,
           counter: Counter,
           year : Double,
           codificationAE : Option[String],
           link_chronicle: Seq[MaterielChronicle],
           idPump: Int,
           nbShared: Int,
           assignmentRate: Option[String]
          )
          (implicit variousMaterielTypeDao: VariousMaterielTypeDao,
           sandreCodeDao: SandreCodeDao, c:Connection) = {
    // For example, if updatedCounter.installationDate is None and counter.installationDate is set,
    // the counter's date is formatted. If both are None, the field stays None. Totals are keyed by
    // updatedCounter.id and its reading coefficient, not by the counter's.
    this(
      numberCountingEquipment = variousMateriel.reference,
      serialNumberCountingEquipment = Some(OasisUtil.getSerialNumber(variousMateriel, updatedCounter)),
      typeCountingEquipment = OasisUtil.getCoutingEquipmentType(updatedCounter.materielType),
      brandCountingEquipment = if(updatedCounter.brand.isDefined) updatedCounter.brand else counter.brand,
      readingCoeffCountingEquipment = updatedCounter.readingCoefficient.map(_.toString.replace('.', ',').replaceAll(",0$","")),
      referenceCountingEquipment = variousMateriel.reference,
      codificationAE = codificationAE,
      installationYearCountingEquipment = if(updatedCounter.installationDate.isDefined) updatedCounter.installationDate.map(_.toString("dd/MM/YYYY")) else counter.installationDate.map(_.toString("dd/MM/YYYY")),
      revisionYearCountingEquipment = if(updatedCounter.revisionDate.isDefined) updatedCounter.revisionDate.map(_.toString("dd/MM/YYYY")) else counter.revisionDate.map(_.toString("dd/MM/YYYY")),
      isShared = updatedCounter.isShared match {
        // The sharing label is built from updatedCounter.isShared with the same count suffix rules
        // as elsewhere.
        case None => Option.apply(if (nbShared > 1) s"(${nbShared})" else "")
        case Some(false) => Option.apply(s"NON ${if (nbShared > 1) s"(${nbShared})" else ""}")
        case Some(true) => Option.apply(s"OUI ${if (nbShared > 1) s"(${nbShared})" else ""}")
      },
      oasisTypeCountingEquipment = OasisUtil.getOASISCoutingEquipmentType(variousMateriel),
      idCountingEquipment = Option.apply(updatedCounter.id.toInt),
      updateDate = variousMateriel.updateDate.map(_.toString("dd/MM/YYYY")),
      nbShared = nbShared,
      commentCountingEquipment = updatedCounter.comment,
      totalIndexDb = EditionUtil.getTotalIndexChronicles(updatedCounter.id, updatedCounter.readingCoefficient, link_chronicle),
      totalEstimatedDb = EditionUtil.getTotalEstimatedByReadMode(link_chronicle),
      totalIndex = StringUtil.getThousandFormatNullable(EditionUtil.getTotalIndexChronicles(updatedCounter.id, updatedCounter.readingCoefficient, link_chronicle)),
      idPump = Option.apply(idPump),
      ima = if (counter.provenImpossibility.getOrElse(false)) Option.apply(s"OUI${if (counter.agencyDecisionDate.isDefined) s" ${counter.agencyDecisionDate.get.toString("dd/MM/YYYY")}" else ""}") else Option.apply("NON"),
      assignmentRate = assignmentRate,
      link_count_index = Option.apply(link_chronicle
        .filter(p => p.measureType == 2)
        .map(x => new EditionCountIndex(x))),
      link_count_volume = Option.apply(link_chronicle
        .filter(p => p.measureType == 1)
        .map(x => new EditionCountVolume(x))))
  }
}

/**
 * Companion object supplying the implicit JSON format, so the record can be serialized and read
 * back.
 */
object EditionCountingEquipment {
  /**
   * The class has 28 fields. Jsonx.formatCaseClass derives a format for case classes beyond the
   * 22-field limit of the standard Play JSON macros. The format covers every field, including the
   * nested index and volume lists.
   */
  implicit val format = Jsonx.formatCaseClass[EditionCountingEquipment]
}
