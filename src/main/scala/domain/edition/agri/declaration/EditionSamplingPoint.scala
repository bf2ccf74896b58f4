/*
 * Flattens an installation, its optional sample characteristics and a declaration into one record
 * of labels and codes for an edition, which is then serialised to JSON. Three auxiliary
 * constructors take the already-loaded installation, the optional sample and the declaration. They
 * turn codes into labels through the implicit SandreCodeDao and CityDao, then pass everything to
 * the primary constructor in field order. They differ in where the exploitation and installation
 * ids come from, in the usage status they write, and in whether requested uses are forwarded.
 * Every lookup runs eagerly at construction, so building one instance issues many DAO calls.
 */
package domain.edition.agri.declaration

import ai.x.play.json.Jsonx
import domain.edition.agri.declaration.samplingPoint.{EditionCountingEquipment, EditionEquipment, EditionOwner, EditionSamplingWork, EditionUse, EditionWaterStorage}
import fr.belrabex.daeau.agri_mobile.exploitation.domain.ExploitationSamplingPointWithLinks
import fr.belrabex.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
import fr.belrabex.daeau.agri_mobile.survey.domain.{DeclarationWithLinks, DeclarationInstallationWithLinks}
import fr.belrabex.daeau.installation.domain.InstallationWithLinks
import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.libs.json.Format
import util.EditionUtil._

/**
 * The auxiliary constructors pass arguments by position, so inserting or reordering a field shifts
 * every value after it. nameInstallation and ariditySector default to Some(""), but each auxiliary
 * constructor overrides them, so those defaults apply only when this primary constructor is called
 * directly. Coordinates are held as strings with a decimal comma rather than as numbers.
 */
case class EditionSamplingPoint(
                                 idDeclaration: Option[Long],
                                 idExploitation: Option[Long],
                                 idInstallation: Option[Long],
                                 codeInstallation: Option[String],
                                 nameInstallation: Option[String] = Some(""),
                                 ariditySector: Option[String] = Some(""),
                                 cityInstallation: Option[String],
                                 inseeCityInstallation: Option[String],
                                 cadastreInstallation: Option[String],
                                 localityInstallation: Option[String],
                                 xcoordinateInstallation: Option[String],
                                 ycoordinateInstallation: Option[String],
                                 projectionInstallation: Option[Double],
                                 watershedInstallation: Option[String],
                                 aquiferInstallation: Option[String],
                                 statusUse: Option[String],
                                 sampleTypeNameInstallation: Option[String],
                                 OASISsampleTypeName: Option[String],
                                 sampleNatureNameInstallation: Option[String],
                                 resourceNameInstallation: Option[String],
                                 ugInstallation: Option[String],
                                 sugInstallation: Option[String],
                                 carthageIdInstallation: Option[Int],
                                 carthageNameInstallation: Option[String],
                                 carthageReferenceInstallation: Option[String],
                                 carthageSandreNameInstallation: Option[String],
                                 lisaIdInstallation: Option[Int],
                                 lisaNameInstallation: Option[String],
                                 lisaSandreCodeInstallation: Option[String],
                                 commentInstallation: Option[String],
                                 codificationAE : Option[String],
                                 nbShared : Option[Int],
                                 sharedLabel : Option[String],
                                 link_owners : Option[Seq[EditionOwner]],
                                 link_samplingWorks : Option[Seq[EditionSamplingWork]],
                                 link_waterStorages : Option[Seq[EditionWaterStorage]],
                                 link_uses : Option[Seq[EditionUse]],
                                 link_equipments : Option[Seq[EditionEquipment]],
                                 link_countingEquipments : Option[Seq[EditionCountingEquipment]],
                                 link_requested_uses : Option[Seq[EditionUse]] = None
                               ){
  /**
   * Builds a point used by the exploitation. Its ids come from the exploitation's sampling point,
   * with idInstallation kept as that point's own Option, and statusUse is fixed to "Utilisé".
   * link_requested_uses is not a parameter here, so it stays at its default None. Unlike the other
   * two constructors, the sample type label and its reference are None whenever the sample has no
   * type.
   */
  def this(samplingPoint: ExploitationSamplingPointWithLinks,
           installation: InstallationWithLinks,
           sample: Option[InstallationSample],
           declarationWithLinks: DeclarationWithLinks,
           cadastre: Option[String],
           watershed: Option[String],
           aquifer: Option[String],
           resourceName: Option[String],
           ugInstallation: Option[String],
           sugInstallation: Option[String],
           dbLisa: Option[String],
           dbSandreCodeLisa: Option[String],
           codificationAE : Option[String],
           nbShared : Option[Int],
           sharedLabel : Option[String],
           link_owners : Option[Seq[EditionOwner]],
           link_samplingWorks : Option[Seq[EditionSamplingWork]],
           link_waterStorages : Option[Seq[EditionWaterStorage]],
           link_uses : Option[Seq[EditionUse]],
           link_equipments : Option[Seq[EditionEquipment]],
           link_countingEquipments : Option[Seq[EditionCountingEquipment]]
          )(implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) {
    // ariditySector is None when the installation has no sample-characteristic list. It is "" when
    // the list is empty or its first entry has no drought sector, and otherwise the label of the
    // first entry's sector; later entries are ignored. Coordinates swap the dot for a comma, so x
    // = Some(2.25) becomes Some("2,25"). Without a townCode the city lookup is made with an empty
    // code. The sample type reference is Some("Inconnu") when the code is not found, and otherwise
    // the found code's own reference, which may itself be None.
    this(
      Some(declarationWithLinks.idDeclaration),
      Some(samplingPoint.idExploitation),
      samplingPoint.idInstallation,
      installation.code,
      installation.name,
      installation.link_sampleCharacteristics.map(c => if(c.nonEmpty && c.head.droughtSector.isDefined) getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", c.head.droughtSector.get)) else ""),
      cityDao.get(installation.townCode.getOrElse("")).flatMap(_.name),
      installation.townCode,
      cadastre,
      installation.location,
      installation.x.map(_.toString.replace('.', ',')),
      installation.y.map(_.toString.replace('.', ',')),
      installation.projection,
      watershed,
      aquifer,
      Some("Utilisé"),
      sample.flatMap(_.sampleType).map(t => getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", t))),
      sample.flatMap(_.sampleType).flatMap(t => sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", t) match {case Some(code) => code.reference case None => Some("Inconnu")}),
      sample.flatMap(_.sampleType) match {
        // The nature label comes from a table chosen by sample type: type 1 reads the ESO table
        // and type 2 the ESU table. A missing nature is looked up as code -1.
        case Some(1) =>  Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO", sample.flatMap(_.sampleNature).getOrElse(-1))))
        case Some(2) =>  Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU", sample.flatMap(_.sampleNature).getOrElse(-1))))
        // No sample, or a sample without a type, gives no nature at all.
        case None => None
        // Any other type, for example 3, falls back to the generic nature table.
        case _ =>  Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", sample.flatMap(_.sampleNature).getOrElse(-1))))
      },
      resourceName,
      ugInstallation,
      sugInstallation,
      sample.flatMap(_.carthageDbCode),
      sample.flatMap(_.carthageDbCode).map(c => getSandreLabelAndReference(sandreCodeDao.findByCode("BDCARTHAGE", c))),
      sample.flatMap(_.carthageDbCode).flatMap(c => getSandreReference(sandreCodeDao.findByCode("BDCARTHAGE", c))),
      sample.flatMap(_.carthageDbCode).flatMap(c => getSandreName(sandreCodeDao.findByCode("BDCARTHAGE", c))),
      sample.flatMap(_.lisaDbCode),
      dbLisa,
      dbSandreCodeLisa,
      installation.comments,
      codificationAE,
      nbShared,
      sharedLabel,
      link_owners,
      link_samplingWorks,
      link_waterStorages,
      link_uses,
      link_equipments,
      link_countingEquipments
    )
  }

  /**
   * Builds a point from a declared installation, wrapping its plain ids in Some and writing
   * statusUse "Utilisé". Here the sample type label is Some whenever a sample exists. A sample
   * without a type has its label looked up with code -1 but its reference looked up with code 0,
   * so the two fields can come from different lookups for the same sample.
   */
  def this(declarationInstallation: DeclarationInstallationWithLinks,
            installation: InstallationWithLinks,
            sample: Option[InstallationSample],
            declarationWithLinks: DeclarationWithLinks,
            cadastre: Option[String],
            watershed: Option[String],
            aquifer: Option[String],
            resourceName: Option[String],
            ugInstallation: Option[String],
            sugInstallation: Option[String],
            dbLisa: Option[String],
            dbSandreCodeLisa: Option[String],
            codificationAE : Option[String],
            nbShared : Option[Int],
            sharedLabel : Option[String],
            link_owners : Option[Seq[EditionOwner]],
            link_samplingWorks : Option[Seq[EditionSamplingWork]],
            link_waterStorages : Option[Seq[EditionWaterStorage]],
            link_uses : Option[Seq[EditionUse]],
            link_equipments : Option[Seq[EditionEquipment]],
            link_countingEquipments : Option[Seq[EditionCountingEquipment]],
            link_requested_uses : Option[Seq[EditionUse]]
          )(implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) {
    // One Carthage code feeds four fields: the raw id, the label with its reference, the reference
    // alone and the name, each from its own BDCARTHAGE lookup. Lisa differs, because only its id
    // comes from the sample, while its name and Sandre code arrive already resolved as dbLisa and
    // dbSandreCodeLisa. Everything from installation.comments onward is passed through unchanged.
    this(
      Some(declarationWithLinks.idDeclaration),
      Some(declarationInstallation.idExploitation),
      Some(declarationInstallation.idInstallation),
      installation.code,
      installation.name,
      installation.link_sampleCharacteristics.map(c => if(c.nonEmpty && c.head.droughtSector.isDefined) getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", c.head.droughtSector.get)) else ""),
      cityDao.get(installation.townCode.getOrElse("")).flatMap(_.name),
      installation.townCode,
      cadastre,
      installation.location,
      installation.x.map(_.toString.replace('.', ',')),
      installation.y.map(_.toString.replace('.', ',')),
      installation.projection,
      watershed,
      aquifer,
      Some("Utilisé"),
      sample.map(s => getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", s.sampleType.getOrElse(-1)))),
      sample.flatMap(s => sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", s.sampleType.getOrElse(0)) match {case Some(code) => code.reference case None => Some("Inconnu")}),
      sample.flatMap(s => s.sampleType match {
        // Matching on s.sampleType inside the flatMap means a sample with no type yields None,
        // just as no sample does. Type 1 uses the ESO table, and a missing nature becomes -1.
        case Some(1) =>  Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO", s.sampleNature.getOrElse(-1))))
        case Some(2) =>  Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU", s.sampleNature.getOrElse(-1))))
        case None => None
        // Types other than 1 and 2 read the generic nature table.
        case _ =>  Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", s.sampleNature.getOrElse(-1))))
      }),
      resourceName,
      ugInstallation,
      sugInstallation,
      sample.flatMap(_.carthageDbCode),
      sample.flatMap(_.carthageDbCode).map(c => getSandreLabelAndReference(sandreCodeDao.findByCode("BDCARTHAGE", c))),
      sample.flatMap(_.carthageDbCode).flatMap(c => getSandreReference(sandreCodeDao.findByCode("BDCARTHAGE", c))),
      sample.flatMap(_.carthageDbCode).flatMap(c => getSandreName(sandreCodeDao.findByCode("BDCARTHAGE", c))),
      sample.flatMap(_.lisaDbCode),
      dbLisa,
      dbSandreCodeLisa,
      installation.comments,
      codificationAE,
      nbShared,
      sharedLabel,
      link_owners,
      link_samplingWorks,
      link_waterStorages,
      link_uses,
      link_equipments,
      link_countingEquipments,
      link_requested_uses
    )
  }

  /**
   * Builds a point whose ids are given by the caller rather than read from a sampling point or a
   * declared installation, and marks it "Non Utilisé". Either id may be None, and it is stored as
   * given. Every other field is resolved exactly as in the declared-installation constructor.
   */
  def this(idExploitation: Option[Long],
           idInstallation: Option[Long],
           installation: InstallationWithLinks,
           sample: Option[InstallationSample],
           declarationWithLinks: DeclarationWithLinks,
           cadastre: Option[String],
           watershed: Option[String],
           aquifer: Option[String],
           resourceName: Option[String],
           ugInstallation: Option[String],
           sugInstallation: Option[String],
           dbLisa: Option[String],
           dbSandreCodeLisa: Option[String],
           codificationAE : Option[String],
           nbShared : Option[Int],
           sharedLabel : Option[String],
           link_owners : Option[Seq[EditionOwner]],
           link_samplingWorks : Option[Seq[EditionSamplingWork]],
           link_waterStorages : Option[Seq[EditionWaterStorage]],
           link_uses : Option[Seq[EditionUse]],
           link_equipments : Option[Seq[EditionEquipment]],
           link_countingEquipments : Option[Seq[EditionCountingEquipment]],
           link_requested_uses : Option[Seq[EditionUse]]
          )(implicit sandreCodeDao: SandreCodeDao, cityDao: CityDao) {
    // This body differs from the declared-installation one only in statusUse and in where the two
    // ids come from. A change to any shared lookup has to be repeated in all three bodies to keep
    // the three kinds of point consistent.
    this(
      Some(declarationWithLinks.idDeclaration),
      idExploitation,
      idInstallation,
      installation.code,
      installation.name,
      installation.link_sampleCharacteristics.map(c => if(c.nonEmpty && c.head.droughtSector.isDefined) getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.SECTEUR_SECHERESSE", c.head.droughtSector.get)) else ""),
      cityDao.get(installation.townCode.getOrElse("")).flatMap(_.name),
      installation.townCode,
      cadastre,
      installation.location,
      installation.x.map(_.toString.replace('.', ',')),
      installation.y.map(_.toString.replace('.', ',')),
      installation.projection,
      watershed,
      aquifer,
      Some("Non Utilisé"),
      sample.map(s => getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", s.sampleType.getOrElse(-1)))),
      sample.flatMap(s => sandreCodeDao.findByCode("PREL_AGRI.TYPE_PRELEVEMENT", s.sampleType.getOrElse(0)) match {case Some(code) => code.reference case None => Some("Inconnu")}),
      sample.flatMap(s => s.sampleType match {
        // Type 1 and type 2 pick the ESO and ESU nature tables, and a missing nature is looked up
        // as -1.
        case Some(1) =>  Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESO", s.sampleNature.getOrElse(-1))))
        case Some(2) =>  Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT_ESU", s.sampleNature.getOrElse(-1))))
        case None => None
        // Any type other than 1 or 2 uses the generic nature table.
        case _ =>  Some(getSandreLabel(sandreCodeDao.findByCode("PREL_AGRI.NATURE_PRELEVEMENT", s.sampleNature.getOrElse(-1))))
      }),
      resourceName,
      ugInstallation,
      sugInstallation,
      sample.flatMap(_.carthageDbCode),
      sample.flatMap(_.carthageDbCode).map(c => getSandreLabelAndReference(sandreCodeDao.findByCode("BDCARTHAGE", c))),
      sample.flatMap(_.carthageDbCode).flatMap(c => getSandreReference(sandreCodeDao.findByCode("BDCARTHAGE", c))),
      sample.flatMap(_.carthageDbCode).flatMap(c => getSandreName(sandreCodeDao.findByCode("BDCARTHAGE", c))),
      sample.flatMap(_.lisaDbCode),
      dbLisa,
      dbSandreCodeLisa,
      installation.comments,
      codificationAE,
      nbShared,
      sharedLabel,
      link_owners,
      link_samplingWorks,
      link_waterStorages,
      link_uses,
      link_equipments,
      link_countingEquipments,
      link_requested_uses
    )
  }
}

/**
 * Because the Format sits in the companion, implicit search finds it wherever a
 * Format[EditionSamplingPoint] is needed, with no import. JSON keys follow the field names,
 * including OASISsampleTypeName and the link_ prefixes, so renaming a field also changes the JSON
 * that clients read.
 */
object EditionSamplingPoint {
  // more than 22 fields: play-json-extensions builds the format
  implicit val format: Format[EditionSamplingPoint] = Jsonx.formatCaseClass[EditionSamplingPoint]
}
