/*
 * Builds the data for a blank declaration form for one declaration, together with the PDF file
 * name and the survey year. getEmptyDeclaration loads the declaration, its exploitation and the
 * survey row. createEmptyDeclaration then assembles an EditionDeclaration from the operator, the
 * legal user, the sampling points, the various users, the authorised volumes and the usage-3
 * provisional usages. getDeclarationInstallations expands each kept sampling point into its
 * geography, management units, works, storages, and the pumps and counters that getEquipments
 * finds. Several helpers return one default-built entry instead of an empty sequence, so those
 * sections are never empty. Lookups mix DAO calls with raw Anorm queries on short-lived
 * connections or transactions, and nothing is kept between calls except the injected dependencies.
 */
package controllers.fileExport

import java.sql.Connection

import javax.inject.Inject
import fr.belrabex.rabbitmq.util.LogUtil
import org.joda.time.DateTime
import fr.belrabex.daeau.agri_mobile.exploitation.ExploitationDao
import fr.belrabex.daeau.agri_mobile.exploitation.domain.{ExploitationSamplingPointWithLinks, ExploitationWithLinks}
import fr.belrabex.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import fr.belrabex.daeau.agri_mobile.links.exploitation.contributors.ExploitationContributor
import fr.belrabex.daeau.agri_mobile.links.exploitation.samplingPoint.sample.InstallationSample
import fr.belrabex.daeau.agri_mobile.links.exploitation.samplingPoint.sampleCasing.SampleCasing
import fr.belrabex.daeau.agri_mobile.links.exploitation.samplingPoint.sampleTank.SampleTankWithLinks
import fr.belrabex.daeau.agri_mobile.referencial.tank.AgriTankDao
import fr.belrabex.daeau.agri_mobile.survey.domain.DeclarationWithLinks
import fr.belrabex.daeau.agri_mobile.survey.itf.DeclarationDao
import fr.belrabex.daeau.agri_mobile.survey.model.Survey
import fr.belrabex.daeau.installation.domain.InstallationWithLinks
import fr.belrabex.daeau.installation.itf.InstallationDao
import fr.belrabex.daeau.materiel.domain.model.counter.Counter
import fr.belrabex.daeau.materiel.domain.model.pump.Pump
import fr.belrabex.daeau.materiel.domain.model.variousMateriel.VariousMateriel
import fr.belrabex.daeau.materiel.itf.variousMateriel.VariousMaterielTypeDao
import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.referentials.contact.ContactDao
import fr.belrabex.daeau.referentials.contact.Contact
import fr.belrabex.daeau.referentials.contributor.itf.ContributorsDao
import fr.belrabex.daeau.referentials.contributor.model.{Contributor, ContributorWithLinks}
import fr.belrabex.daeau.referentials.managementUnits.itf.ManagementUnitsDao
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import anorm.SqlParser.{get, scalar}
import domain.edition.agri.EditionDeclaration
import domain.edition.agri.declaration._
import domain.edition.agri.declaration.samplingPoint._
import play.api.db.Database
import util.EditionUtil
import anorm._

/**
 * Every constructor parameter is implicit, so the Database and each DAO are also in implicit scope
 * inside the class body.
 */
class EmptyDeclarationEdition @Inject() (implicit logUtil: LogUtil, database: Database, declarationDao: DeclarationDao,
                                         exploitationDao: ExploitationDao, contributorsDao: ContributorsDao,
                                         managementUnitsDao: ManagementUnitsDao, sandreCodeDao: SandreCodeDao,
                                         contactDao: ContactDao, installationDao: InstallationDao, variousMaterielTypeDao: VariousMaterielTypeDao,
                                         cityDao: CityDao, agriTankDao: AgriTankDao){

  /**
   * Returns the edition, the target file name and the survey year. The declaration, its
   * idExploitation, the exploitation and survey.year must all be present, because each is read
   * with `.get` and a missing one throws NoSuchElementException.
   */
  def getEmptyDeclaration(idDeclaration: Long): (EditionDeclaration, String, Int) = {
    val declaration = declarationDao.getDeclaration(idDeclaration).get
    val exploitation = exploitationDao.getExploitation(declaration.idExploitation.get)
    val survey: Survey = database.withConnection { implicit c: Connection =>
      // `single` requires exactly one survey row for the declaration's idSurvey; zero or several
      // rows make the parser throw.
      SQL"select * from agri_enquetes where id = ${declaration.idSurvey}".as(Survey.parser.single)
    }
    // Formats the survey end date with a Joda pattern for display; a survey without an end date
    // leaves endDate as None.
    val endDate: Option[String] = survey.endDate match {
      case Some(date) => Some(date.toString("dd/MM/YYYY"))
      case _ => None
    }
    // A missing codification becomes an empty prefix. For example, codification "ABC" and year
    // 2024 give "ABC_2024.pdf", while no codification gives "_2024.pdf".
    val targetName: String = exploitation.get.codification.getOrElse("") + "_" +
      survey.year.get + ".pdf"
    (createEmptyDeclaration(declaration, exploitation.get, endDate, survey), targetName, survey.year.get)
  }

  /**
   * Combines the operator, the chosen legal user and the sections built by the other methods into
   * one EditionDeclaration. Volumes use the year before the survey year, while sampling points and
   * their equipment use the survey year itself.
   */
  def createEmptyDeclaration(declaration: DeclarationWithLinks, exploitation: ExploitationWithLinks,
                             endDate: Option[String], survey: Survey) : EditionDeclaration = {

    // operatorCode must be set and must name an existing contributor; otherwise `.get` throws.
    val operator = contributorsDao.getWithId(exploitation.operatorCode.get.toInt).get

    // Chooses the legal user's contact id. It takes the contactCode of the first linked
    // contributor whose contributorType is -1. If there is no such contributor, or it has no
    // contactCode, or there are no linked contributors at all, it falls back to the operator's
    // legalRepresentative.
    val legalUserId: Option[Long] = if(exploitation.link_contributors.getOrElse(Seq()).nonEmpty) {
      exploitation.link_contributors.get.find(c => c.contributorType.isDefined && c.contributorType.get == -1) match {
        case Some(contact) => contact.contactCode match {
          case Some(id) => Some(id)
          case _ => operator.legalRepresentative
        }
        case _ => operator.legalRepresentative
      }
    } else operator.legalRepresentative

    // A legal-user section is built only when the operator's structureType does not hold 1 and the
    // contact id resolves to a contact. Otherwise it is None, which getUser then reads as having
    // no legal representative name.
    val legalUserEdition: Option[Seq[EditionLegalUser]] = legalUserId match {
      case Some(id) => {
        val legalUser = contactDao.get(id.toInt)
        if (!operator.structureType.contains(1) && legalUser.isDefined) {
          Some(Seq(new EditionLegalUser(legalUser.get, cityDao, sandreCodeDao)))
        } else
          None
      }
      case _ => None
    }

    new EditionDeclaration(declaration, operator, exploitation, endDate,
      Some(getDeclarationInstallations(exploitation, declaration, survey.year)),
      Some(getUser(operator, survey, legalUserEdition)), legalUserEdition,
      Some(getVariousUsers(exploitation.link_contributors.getOrElse(Seq()))),
      Some(getVolumesData(exploitation.idExploitation, survey.year.get - 1, survey.idSurvey)),
      Some(getVolumesAntifreeze(exploitation.idExploitation, survey.idSurvey)),
      survey.year)
  }

  /**
   * Lists authorised volumes per installation of the exploitation for the request year given,
   * which the caller passes as survey year minus one. Surfaces are summed from that survey's
   * provisional usages whose anneeencours is not true. Debit is the maximum and the volumes are
   * sums over all rows for that year. Only installations with at least one non-null authorised
   * volume are kept; `distinct` merges identical rows that the prel and ouvrages joins can
   * produce.
   */
  def getVolumesData(idExploitation: Long, year: Int, idSurvey: Long): Seq[EditionEmptyVolume] = {
    database.withConnection { implicit c: Connection =>
      SQL"""SELECT distinct inst.codeinstallation,
                        vol.debitautorisation,
                        sfc.surface,
                        vol.volumeautorise,
                        vol.volumeautorisetiage,
                        concat(prel.description, ' / ', ouv.debitreserve)
                    FROM agri_exploitations_points_prelevements pt
                             inner join aep_installations inst on (pt.codeinstallation = inst.codeinstallation)
                             left join agri_prel prel on (prel.codeinstallation = inst.codeinstallation)
                             left join agri_prel_ouvrages ouv on (inst.codeinstallation = ouv.codeinstallation)
                             left join (
                        select codeinstallation, sum(surface) surface from agri_prel_usages_previ apup
                            where apup.enqueteid = $idSurvey and anneeencours is not true and idexploitation = $idExploitation group by codeinstallation
                    ) sfc on (sfc.codeinstallation = pt.codeinstallation)
                             left join (
                        select codeinstallation, max(debitautorisation) debitautorisation, sum(volumeautorise) volumeautorise,
                               sum(volumeautorisetiage) volumeautorisetiage from agri_prel_volumes
                        where idexploitation = $idExploitation and anneedemande = $year group by codeinstallation
                    ) vol on (vol.codeinstallation  = pt.codeinstallation)
                where pt.codeexploitation = $idExploitation and (vol.volumeautorise is not null or vol.volumeautorisetiage is not null)
            """.as(EditionEmptyVolume.parser.*)
    }
  }

  /**
   * Reads the survey's provisional usages for this exploitation with usage id 3 that are flagged
   * as the current year. An empty result is returned as an empty sequence.
   */
  def getVolumesAntifreeze(idExploitation: Long, idSurvey: Long): Seq[InstallationUsageProvisional] = {
    database.withConnection { implicit c: Connection =>
      SQL"select * from agri_prel_usages_previ where idusage = 3 and anneeencours is true and enqueteid = $idSurvey and idexploitation = $idExploitation"
        .as(InstallationUsageProvisional.parser.*)
    }
  }

  /**
   * Builds one EditionSamplingPoint per kept sampling point. The management units are loaded once
   * up front and reused for every point, rather than queried per point.
   */
  def getDeclarationInstallations(exploitation: ExploitationWithLinks,
                                  declarationWithLinks: DeclarationWithLinks, year: Option[Int]): Seq[EditionSamplingPoint] = {
    val managementUnits = managementUnitsDao.getAllManagementUnits

    // Keeps points whose state is not 3 (a missing state counts as 1, so it is kept) and that
    // either have no end date or end now or later. For example, a point whose end date was
    // yesterday is dropped.
    exploitation.link_samplings.getOrElse(Seq())
      .filter(p => p.stateCode.getOrElse(1) != 3 && (p.endDate.isEmpty || p.endDate.isDefined && p.endDate.get.getMillis >= new DateTime().getMillis))
      .map((samplingPoint: ExploitationSamplingPointWithLinks) => {
      // Each kept point must carry an idInstallation that resolves to an installation; otherwise
      // `.get` throws.
      val currentInstallation : InstallationWithLinks = installationDao.getWithLinks(samplingPoint.idInstallation.get.toInt).get

      // Only the first geo link is used, shown as "parcel section". Missing parts become empty
      // strings, and an installation without geo links gets "".
      val infoGeoText: String = if(currentInstallation.link_geo.exists(_.nonEmpty)) {
        val geo = currentInstallation.link_geo.get.head
        geo.parcel.getOrElse("") + " " + geo.section.getOrElse("")
      } else ""

      // Only the first sample is used. When there is none, a placeholder with idInstallation -1
      // stands in, and that -1 makes every lookup below skip its query.
      val sampleDetails: InstallationSample = if (samplingPoint.link_samples.exists(_.nonEmpty)) {
        samplingPoint.link_samples.get.head
      } else new InstallationSample(-1, None, None, None, None, None, None,
        None, None, None, None, None, None, None)

      // Both unit names come from the preloaded list. An unset code, or a code not found in the
      // list, ends up as Some("") in the sampling point.
      val managementUnit = if (currentInstallation.managementCode.isDefined) {
        managementUnits.find(_.managementCode == currentInstallation.managementCode.get)
      } else {
        None
      }

      val subManagementUnit = if (currentInstallation.subManagementCode.isDefined) {
        managementUnits.find(_.managementCode == currentInstallation.subManagementCode.get)
      } else {
        None
      }

      val (watershed: Option[String], aquifer: Option[String], dbLisa: Option[String],
      dbSandreCodeLisa: Option[String], codificationAE: Option[String],
      nbSharedPoint: Option[Int], sharedLabel: Option[String]) = {
        // All per-point reference lookups share one transaction. Each query uses `singleOpt`, so a
        // code with no matching row gives None, but more than one matching row makes the parser
        // throw.
        database.withTransaction { implicit c: Connection =>
          val watershed = if (sampleDetails.idInstallation != -1 && sampleDetails.bvCode.isDefined) {
            SQL"select nom from bassins_versants where codebv = ${sampleDetails.bvCode.get}"
              .as(scalar[String].singleOpt)
          } else None

          val aquifer = if (sampleDetails.idInstallation != -1 && sampleDetails.accompanyingAquiferCode.isDefined) {
            SQL"select libelle from aquiferes where codeaquifere = ${sampleDetails.accompanyingAquiferCode.get}"
              .as(scalar[String].singleOpt)
          } else None

          // dbLisa and dbSandreCodeLisa read the same hydrogeological entity row: one gives "code
          // - name" and the other only the code.
          val dbLisa = if (sampleDetails.idInstallation != -1 && sampleDetails.lisaDbCode.isDefined) {
            SQL"select code_sandre || ' - ' || nom from entites_hydrogeologiques where codeentitehydro = ${sampleDetails.lisaDbCode.get}"
              .as(scalar[String].singleOpt)
          } else None

          val dbSandreCodeLisa = if (sampleDetails.idInstallation != -1 && sampleDetails.lisaDbCode.isDefined) {
            SQL"select code_sandre from entites_hydrogeologiques where codeentitehydro = ${sampleDetails.lisaDbCode.get}"
              .as(scalar[String].singleOpt)
          } else None

          // The shared-exploitation count and label come from EditionUtil for the sample's
          // installation and year. This needs year to be defined whenever a real sample exists.
          val (nbSharedPoint, sharedLabel) = if (sampleDetails.idInstallation != -1) {
            val nbSharedPointValue = EditionUtil.getNbSharedExploitationForPoint(sampleDetails.idInstallation, year.get, exploitation.idExploitation)
            (Some(nbSharedPointValue._1), Some(nbSharedPointValue._2))
          } else (None, None)

          val codificationAE = sampleDetails.sandreCode

          (watershed, aquifer, dbLisa, dbSandreCodeLisa, codificationAE, nbSharedPoint, sharedLabel)
        }
      }

      val (equipments: Seq[EditionEquipment], countingEquipments: Seq[EditionCountingEquipment]) =
        // The sampling point's idInstallation is used as the site for the equipment lookup, and
        // the watershed name and cadastre text are passed down to each equipment entry.
        getEquipments(samplingPoint.idInstallation.get, watershed, Some(infoGeoText), currentInstallation, Some(sampleDetails), year, exploitation.operatorCode.get)

      new EditionSamplingPoint(samplingPoint, currentInstallation, Some(sampleDetails), declarationWithLinks, Some(infoGeoText),
        watershed, aquifer, None, if (managementUnit.isDefined) managementUnit.get.name else Some(""),
        if (subManagementUnit.isDefined) subManagementUnit.get.name else Some(""),
        dbLisa, dbSandreCodeLisa, codificationAE, nbSharedPoint, sharedLabel,
        Some(getOwner(currentInstallation.ownerCode)),
        Some(getSamplingWorks(samplingPoint.link_sampleCasings.get)),
        Some(getWaterStorages(samplingPoint.link_sampleTanks.get)),
        Some(Seq(new EditionUse())),
        Some(equipments),
        Some(countingEquipments))
    })
  }

  /**
   * An empty list yields one default-built work, so the section always has at least one entry;
   * otherwise there is one work per casing, in the same order.
   */
  def getSamplingWorks(sampleCasings: Seq[SampleCasing]): Seq[EditionSamplingWork] = {
    if (sampleCasings.isEmpty){
      Seq(new EditionSamplingWork())
    } else {
      sampleCasings.map(new EditionSamplingWork(_))
    }
  }

  /**
   * Loads every contact and searches the result in memory. An owner id that matches no contact
   * becomes Contact(0), and no owner id at all becomes an EditionOwner built from Some(-1).
   */
  def getOwner(idOwner: Option[Int]): Seq[EditionOwner] = {
    val contacts = contactDao.getAll
    if (idOwner.isDefined) {
      val ownerContact = (contacts.find(_.id == idOwner.get) match {
        case Some(oC) => oC
        case _ => new Contact(0)
      })
      Seq(new EditionOwner(ownerContact, sandreCodeDao, cityDao))
    } else {
      Seq(new EditionOwner(Some(-1)))
    }
  }

  /**
   * Like getSamplingWorks: no tanks yields one default-built storage, otherwise there is one
   * storage per tank.
   */
  def getWaterStorages(waterStorages: Seq[SampleTankWithLinks]): Seq[EditionWaterStorage]  = {
    if (waterStorages.isEmpty){
      Seq(new EditionWaterStorage())
    } else {
      waterStorages.map((sampleTank) => new EditionWaterStorage(sampleTank))
    }
  }

  /**
   * Finds the pumps placed on the installation during the year and the counters placed on those
   * pumps, and builds edition entries for both. year must be defined, because every query reads it
   * with `.get`.
   */
  def getEquipments(idInstallation: Long, watershed : Option[String], cadastre : Option[String],
                    installation: InstallationWithLinks, sample: Option[InstallationSample], year: Option[Int], operatorCode: Long)
  : (Seq[EditionEquipment], Seq[EditionCountingEquipment])  = {
    // The tuple's first element is the filtered id list, so equipmentIds below holds only
    // equipment that passed the manager check.
    val (equipmentIds, equipmentsVariousMat, equipmentsPumpDetails) = {
      database.withTransaction { implicit c: Connection =>
        // '#$' inlines the year into the date literal instead of binding it
        val equipmentIds = SQL"select id from mat_divers_situations where codesite = ${idInstallation} and typesite = 7 and (datesituation is null or datesituation < '31/12/#${year.get} 23:59:59') and (datefinsituation is null or datefinsituation > '31/12/#${year.get - 1} 23:59:59')"
          .as(scalar[Int].*)

        // Anorm expands a Seq parameter into one placeholder per element. The guard avoids running
        // the query with an empty IN list; equipment with any other non-null codegestionnaire than
        // the operator is dropped.
        val equipmentFiltered = if (equipmentIds.nonEmpty) {
          SQL"select * from mat_divers where id in (${equipmentIds}) and (codegestionnaire is null or codegestionnaire = ${operatorCode})".as(VariousMateriel.parser.*)
        } else Seq()

        val equipmentFilteredIds = equipmentFiltered.map(equipment => equipment.id)

        val pumps: Seq[Pump] = if (equipmentFilteredIds.nonEmpty) {
          SQL"select * from mat_pompes where id in (${equipmentFilteredIds})".as(Pump.parser.*)
        } else Seq()

        (equipmentFilteredIds, equipmentFiltered, pumps)
      }
    }

    // For each id, the various-material row is always there, because the ids came from it. The
    // pump row may be missing, and that chooses the constructor without pump details.
    val editionEquipments = for (equipmentId <- equipmentIds) yield {
      val pumpVariousMat = equipmentsVariousMat.find(pump => pump.id == equipmentId)
      val pumpDetails = equipmentsPumpDetails.find(pump => pump.id == equipmentId)

      // Equipment with an administrator counts as shared by 1. Otherwise EditionUtil counts the
      // sharing exploitations in its own transaction.
      val nbShared: Int = {
        if(pumpVariousMat.get.administrator.isDefined) {
          1
        } else {
          database.withTransaction { implicit c: Connection => {
            EditionUtil.getNbSharedExploitationForPump(equipmentId, year.get)
          } }
        }
      }

      if (pumpDetails.isDefined) {
        new EditionEquipment(pumpVariousMat.get, pumpDetails.get, watershed, cadastre, installation, sample,
          nbShared, sandreCodeDao, variousMaterielTypeDao, cityDao)
      } else {
        new EditionEquipment(pumpVariousMat.get, watershed, cadastre, installation, sample, nbShared, sandreCodeDao,
          variousMaterielTypeDao, cityDao)
      }
    }

    // Each kept pump id is bound as the first selected column, so every counter row carries the
    // pump it belongs to. One pump can map to several counters.
    val (mapIdPumpsIdCounts, counterVariousMat, equipmentsCountingDetailedInfos) = {
      database.withTransaction { implicit c: Connection =>
        // columns read by position: pump id, counter id
        val parser = get[Int](1) ~ get[Int](2)
        val mapIdPumpsIdCounts: Seq[(Int, Int)] = equipmentIds.flatMap(idPump => {
          // The counter window uses 1 January instead of 31 December. For year 2024, the placement
          // must start before 01/01/2024 00:00:00 and not end by 01/01/2023 00:00:00.
          SQL"select $idPump, id from mat_divers_situations where codesite = $idPump and typesite = 8 and (datesituation is null or datesituation < '01/01/#${year.get} 00:00:00') and (datefinsituation is null or datefinsituation > '01/01/#${year.get - 1} 00:00:00')".
            as(parser.*).map { case a ~ b => a -> b }
        })

        val equipmentCountingIds: Seq[Int] = mapIdPumpsIdCounts.map(pumpCount => {
          pumpCount._2
        })

        val variousMat: Seq[VariousMateriel] = if(equipmentCountingIds.nonEmpty) {
          SQL"select * from mat_divers where id in (${equipmentCountingIds})".as(VariousMateriel.parser.*)
        } else Seq()

        val counters = if(equipmentCountingIds.nonEmpty) {
          // Counter details are matched on codeinstallation against the counter ids, and below
          // they are looked up by id against the same ids.
          SQL"select * from mat_comptages where codeinstallation in (${equipmentCountingIds})".as(Counter.parser.*)
        } else Seq()

        (mapIdPumpsIdCounts, variousMat, counters)
      }
    }

    // Builds one counting entry per (pump, counter) pair, in the order of the pumps and then of
    // their situations. `counter.get` requires the counter id to exist in mat_divers.
    val editionCountingEquipments = for (mPC <- mapIdPumpsIdCounts) yield {
      val counter = counterVariousMat.find(counter => counter.id == mPC._2)
      val counterDetails = equipmentsCountingDetailedInfos.find(counterDetail => counterDetail.id == mPC._2)

      // All of a counter's lookups share one transaction. Each index query takes the latest type-2
      // measure in its period, and a period without measures gives None.
      val (codificationAE, lastIndexPrevYear, lastIndexJune, lastIndexJuly, lastIndexAug, lastIndexSept, nbShared) = {        database.withTransaction { implicit c: Connection =>
        val codificationAE = SQL"select referenceinterne from mat_codifications where id = ${mPC._2} and typesite = 5 and typecodification = 1 and (datedebut is null or datedebut < '31/12/#${year.get} 23:59:59') and (datefin is null or datefin > '31/12/#${year.get - 1} 23:59:59') limit 1"
          .as(scalar[String].singleOpt)

        // Index periods are relative to the given year. For year 2024, the previous-year index is
        // the last measure of 2022, and the June to September indexes are the last measure of each
        // month in 2023.
        val lastIndexPrevYear = SQL"select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = ${year.get - 2} order by datemesure desc limit 1"
          .as(scalar[Double].singleOpt)
        val lastIndexJune = SQL"select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = ${year.get - 1} and EXTRACT(MONTH from datemesure) = 6 order by datemesure desc limit 1"
          .as(scalar[Double].singleOpt)
        val lastIndexJuly = SQL"select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = ${year.get - 1} and EXTRACT(MONTH from datemesure) = 7 order by datemesure desc limit 1"
          .as(scalar[Double].singleOpt)
        val lastIndexAug = SQL"select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = ${year.get - 1} and EXTRACT(MONTH from datemesure) = 8 order by datemesure desc limit 1"
          .as(scalar[Double].singleOpt)
        val lastIndexSept = SQL"select mesure from mat_chroniques where idmateriel = ${mPC._2} and typemesure = 2 and EXTRACT(YEAR from datemesure) = ${year.get - 1} and EXTRACT(MONTH from datemesure) = 9 order by datemesure desc limit 1"
          .as(scalar[Double].singleOpt)

        // Like pumps, a counter with an administrator counts as shared by 1, and otherwise the
        // count comes from EditionUtil.
        val nbShared: Int = {
          if(counter.get.administrator.isDefined) {
            1
          } else {
            EditionUtil.getNbSharedExploitationForCounter(mPC._2, year.get)
          }
        }

        (codificationAE, lastIndexPrevYear, lastIndexJune, lastIndexJuly, lastIndexAug, lastIndexSept, nbShared)
      } }

      // Counters without a mat_comptages row use the constructor without details. mPC._1 passes
      // the pump id the counter hangs on.
      if(counterDetails.isDefined) {
        new EditionCountingEquipment(counter.get, counterDetails.get, codificationAE, mPC._1, lastIndexPrevYear,
          lastIndexJune, lastIndexJuly, lastIndexAug, lastIndexSept, nbShared)
      } else {
        new EditionCountingEquipment(counter.get, codificationAE, mPC._1, lastIndexPrevYear, lastIndexJune,
          lastIndexJuly, lastIndexAug, lastIndexSept, nbShared)
      }
    }

    // No pump gives no counters, so the last branch covers it and returns one default-built entry
    // in each section. Pumps without counters keep their entries and get a default counting entry.
    val emptyEditionCountingEquipments = Seq(new EditionCountingEquipment())
    val emptyEditionEquipments = Seq(new EditionEquipment())
    if (editionEquipments.nonEmpty && editionCountingEquipments.nonEmpty) {
      (editionEquipments, editionCountingEquipments.toSeq)
    } else if(editionEquipments.nonEmpty) {
      (editionEquipments, emptyEditionCountingEquipments)
    } else {
      (emptyEditionEquipments, emptyEditionCountingEquipments)
    }
  }

  /**
   * Builds the single user entry for the operator. The birthdate is read from the legal
   * representative's contact only when structureType holds 1, which is exactly the case where
   * createEmptyDeclaration builds no legal-user section.
   */
  def getUser(operator: ContributorWithLinks, survey: Survey, legalUserEdition: Option[Seq[EditionLegalUser]]):
  Seq[EditionUser] = {
    val birthdate = if(operator.structureType.contains(1) && operator.legalRepresentative.isDefined)
      contactDao.get(operator.legalRepresentative.get.toInt) match {
        case Some(c) => c.birthdate
        case _ => None
      }
      else None

    val (pacage, interlocutorAE, organization) = {
      database.withConnection { implicit c: Connection =>
        // The two codification lookups differ only in typecodification (1 and 5). Each keeps a
        // codification valid at query time, where a missing start or end date counts as open.
        val pacage = SQL"select codification from intervenants_codifications where typecodification = 1 and codeintervenant = ${operator.id} and (datedebut is null or datedebut < now()) and (datefin is null or datefin > now()) limit 1"
          .as(scalar[String].singleOpt)
        val interlocutorAE = SQL"select codification from intervenants_codifications where typecodification = 5 and codeintervenant = ${operator.id} and (datedebut is null or datedebut < now()) and (datefin is null or datefin > now()) limit 1"
          .as(scalar[String].singleOpt)
        // The organization is the contributor recorded on the survey. None if that contributor id
        // matches no row.
        val organization = SQL"select * from intervenants where codeintervenant = ${survey.contributorId} limit 1".as(Contributor.parser.singleOpt)

        (pacage, interlocutorAE, organization)
      }
    }

    // A present but empty legal-user list gives Some(""), while None stays None. Otherwise the
    // first legal user's name is used.
    val legalRepName = legalUserEdition match {
      case Some(legalRep) => if(legalRep.nonEmpty) legalRep.head.nameLegalUser else Some("")
      case _ => None
    }

      Seq(new EditionUser(operator, pacage, birthdate, interlocutorAE, organization, legalRepName))
  }

  /**
   * Loads all contacts once and matches each contributor by contactCode in memory. No contributors
   * gives a single placeholder built on Contact(-1). Contributors whose contact is not found are
   * dropped, and a contributor without a contactCode makes `.get` throw.
   */
  def getVariousUsers(variousUsers: Seq[ExploitationContributor]): Seq[EditionVariousUser] = {
    val contacts = contactDao.getAll
    if (variousUsers.isEmpty) {
      Seq(new EditionVariousUser(new Contact(-1), sandreCodeDao, cityDao))
    } else {
      variousUsers.flatMap(vu => {
        contacts.find(_.id == vu.contactCode.get) match {
          case Some(vud) => Some(new EditionVariousUser(vu, vud, sandreCodeDao, cityDao))
          case _ => None
        }
      })
    }
  }
}
