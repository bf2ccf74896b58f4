/*
 * Builds the synthesis edition of an agricultural declaration. getSynthese loads the declaration,
 * its exploitation and its survey, takes the blank edition from EmptyDeclarationEdition, and then
 * completes every sampling point inside one database connection. That connection is shared
 * implicitly with getUses, which turns usages into labelled rows, and with getCountingEquipment,
 * which rebuilds each meter from its material, counter and readings. The real and requested totals
 * are computed from the rebuilt points and the two groups of usages.
 */
package controllers.fileExport

import java.sql.Connection

import javax.inject.Inject
import anorm.SqlParser.get
import anorm._
import domain.edition.agri.EditionDeclaration
import domain.edition.agri.declaration.{EditionSamplingPoint, EditionUseRealSummary, EditionUseRequestedSummary}
import domain.edition.agri.declaration.samplingPoint.{EditionCountingEquipment, EditionUse}
import fr.belrabex.daeau.agri_mobile.exploitation.ExploitationDao
import fr.belrabex.daeau.agri_mobile.links.declaration.installation.usage.InstallationUsageProvisional
import fr.belrabex.daeau.agri_mobile.referencial.irrigations.itf.TypeIrrigationDao
import fr.belrabex.daeau.agri_mobile.survey.itf.DeclarationDao
import fr.belrabex.daeau.agri_mobile.survey.model.Survey
import fr.belrabex.daeau.materiel.domain.model.MaterielChronicle
import fr.belrabex.daeau.materiel.domain.model.counter.Counter
import fr.belrabex.daeau.materiel.domain.model.variousMateriel.VariousMateriel
import fr.belrabex.daeau.materiel.itf.variousMateriel.VariousMaterielTypeDao
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import play.api.db.Database
import util.{EditionUtil, StringUtil}

/**
 * The synthesis of a declaration: the empty declaration's edition completed with what was
 * declared, that is the state of each point, its real and requested usages, the meter readings of
 * the year before the survey and the totals of both.
 */
class SyntheseEdition @Inject() (implicit database: Database, emptyDeclarationEdition: EmptyDeclarationEdition,
                                 declarationDao: DeclarationDao, exploitationDao: ExploitationDao,
                                 typeIrrigationDao: TypeIrrigationDao, sandreCodeDao: SandreCodeDao,
                                 variousMaterielTypeDao: VariousMaterielTypeDao) {

  /**
   * Returns the edition, the PDF file name and the survey year. For codification "ABC" and year
   * 2024 the name is "ABC_synthese_2024.pdf". Throws if the declaration, its exploitation, the
   * survey or the survey year is missing.
   */
  def getSynthese(idDeclaration: Long): (EditionDeclaration, String, Int) = {
    // Each .get here throws NoSuchElementException when its value is absent, so a missing
    // declaration, exploitation id or exploitation stops the whole edition.
    val declaration = declarationDao.getDeclaration(idDeclaration).get
    val exploitation = exploitationDao.getExploitation(declaration.idExploitation.get).get
    val survey = database.withConnection { implicit c: Connection =>
      // single throws when no survey row or more than one row has this id.
      SQL"select * from agri_enquetes where id = ${declaration.idSurvey}".as(Survey.parser.single)
    }
    val year = survey.year.get
    // The survey end date, when present, is passed as day/month/year text. Without one, the blank
    // edition gets None.
    val empty = emptyDeclarationEdition.createEmptyDeclaration(declaration, exploitation,
      survey.endDate.map(_.toString("dd/MM/YYYY")), survey)

    // Every query from here on runs on this one connection, passed implicitly to getUses and
    // getCountingEquipment.
    val synthese = database.withConnection { implicit c: Connection =>
      val usages = SQL"select * from agri_prel_usages_previ where enqueteid = ${survey.idSurvey} and idexploitation = ${exploitation.idExploitation}"
        .as(InstallationUsageProvisional.parser.*)
      // anneeencours marks the usages really made; the others are the ones requested.
      val (realUsages, requestedUsages) = usages.partition(_.currentYear.contains(true))
      // Maps each installation code to its declared state. If a code appears in several rows,
      // toMap keeps the last one. A point with no row keeps the status of the blank edition.
      val states = SQL"select codeinstallation, codeetat from agri_declarations_pt_prel where enqueteid = ${survey.idSurvey} and codeexploitation = ${exploitation.idExploitation}"
        .as((get[Long](1) ~ get[Option[Int]](2)).map { case id ~ state => id -> state }.*).toMap

      val points = empty.link_declarationInstallation.getOrElse(Seq()).map(point => {
        // A point without an installation id uses -1 as its key for the state lookup and for the
        // usage filters.
        val id = point.idInstallation.getOrElse(-1L)
        point.copy(
          // A point declared with another state than 1 was not used.
          statusUse = states.get(id).map(state => if (state.contains(1)) "Utilisé" else "Non Utilisé").orElse(point.statusUse),
          link_uses = Some(getUses(realUsages.filter(_.idInstallation == id))),
          link_requested_uses = Some(getUses(requestedUsages.filter(_.idInstallation == id))),
          link_countingEquipments = point.link_countingEquipments.map(_.map(getCountingEquipment(_, year, exploitation.idExploitation))))
      })

      // The meters are taken from the rebuilt points, so the index and estimated totals come from
      // the readings of the year before the survey.
      val counters = points.flatMap(_.link_countingEquipments.getOrElse(Seq()))
      // In each summary, the first count is the number of usage rows and the second is the number
      // of distinct points. For example, real usages on points 10, 10 and 12 give 3 and 2. Meters
      // without a value are skipped in the sums.
      empty.copy(
        link_declarationInstallation = Some(points),
        link_uses_real_summary = Some(Seq(EditionUseRealSummary(Some(realUsages.size),
          Some(realUsages.map(_.idInstallation).distinct.size),
          StringUtil.getThousandFormatNullable(Some(counters.flatMap(_.totalIndexDb).sum)),
          StringUtil.getThousandFormatNullable(Some(counters.flatMap(_.totalEstimatedDb).sum))))),
        link_uses_requested_summary = Some(Seq(EditionUseRequestedSummary(Some(requestedUsages.size),
          Some(requestedUsages.map(_.idInstallation).distinct.size),
          StringUtil.getThousandFormatNullable(Some(requestedUsages.flatMap(_.requestedYearVolume).sum))))))
    }
    (synthese, exploitation.codification.getOrElse("") + "_synthese_" + year + ".pdf", year)
  }

  /**
   * Turns usages into edition rows with text labels. An unknown usage or culture id, or a null
   * description, yields None, because the map lookup and the nullable column are both Options
   * flattened together. Usage labels are keyed by Int and culture labels by Long.
   */
  def getUses(usages: Seq[InstallationUsageProvisional])(implicit c: Connection): Seq[EditionUse] = {
    val usageLabels = SQL"select idusage, description from agri_usages"
      .as((get[Int](1) ~ get[Option[String]](2)).map { case id ~ label => id -> label }.*).toMap
    val cultureLabels = SQL"select cid, libelle from agri_cultures"
      .as((get[Long](1) ~ get[Option[String]](2)).map { case id ~ label => id -> label }.*).toMap
    val irrigationModes = typeIrrigationDao.getAll()
    usages.map(usage => EditionUse(usage.idUsage.flatMap(usageLabels.get).flatten,
      usage.idCulture.flatMap(cultureLabels.get).flatten,
      EditionUtil.getIrrigationModeLabel(irrigationModes, usage.irrigationMode.map(_.toLong)),
      usage.area, usage.requestedYearVolume, usage.lowWaterVolume))
  }

  /**
   * Rebuilds a meter of the empty declaration with its readings of the year before the survey and
   * its share for the exploitation. The blank placeholder (no id) is kept as it is.
   */
  def getCountingEquipment(countingEquipment: EditionCountingEquipment, year: Int, idExploitation: Long)
                          (implicit c: Connection): EditionCountingEquipment = countingEquipment.idCountingEquipment match {
    case Some(id) =>
      // A meter that has an id must also have a pump id, otherwise .get throws.
      val idPump = countingEquipment.idPump.get
      val materiel = SQL"select * from mat_divers where id = $id".as(VariousMateriel.parser.single)
      // Readings are those measured during year - 1, in date order. For survey year N, only dates
      // in N - 1 are kept.
      val chronicles = SQL"select * from mat_chroniques where idmateriel = $id and EXTRACT(YEAR from datemesure) = ${year - 1} order by datemesure"
        .as(MaterielChronicle.parser.*)
      // Share of the meter assigned to the exploitation, computed by EditionUtil from the
      // exploitation, pump and meter ids.
      val assignmentRate = EditionUtil.getExploitMatRepartition(idExploitation, 2, idPump, id)
      // singleOpt throws if several counters share this installation code. With a counter, the
      // edition is built from it and the year. Without one, the last indexes already held by the
      // blank meter are carried over.
      SQL"select * from mat_comptages where codeinstallation = $id".as(Counter.parser.singleOpt) match {
        case Some(counter) => new EditionCountingEquipment(materiel, counter, year, countingEquipment.codificationAE,
          chronicles, idPump, countingEquipment.nbShared, assignmentRate)
        case None => new EditionCountingEquipment(materiel, countingEquipment.codificationAE, chronicles, idPump,
          countingEquipment.lastIndexPrevYear, countingEquipment.lastIndexJune, countingEquipment.lastIndexJuly,
          countingEquipment.lastIndexAug, countingEquipment.lastIndexSept, countingEquipment.nbShared, assignmentRate)
      }
    case None => countingEquipment
  }
}
