/*
 * Builds the data behind a yearly notification document for one exploitation: a cover letter plus
 * survey tables of sampling points, pump and meter repartitions, equipment volumes, water turns
 * and hour slots. Either getNotif overload resolves the survey and the exploitation's codification
 * inside one database transaction, derives the PDF file name, and hands the implicit connection to
 * createNotif. createNotif calls each helper in turn and assembles an EditionNotif. The helpers
 * are plain queries that need an open Connection in scope. Most of them filter rows to the survey
 * year by reading survey.year with get, so a survey without a year throws.
 */
package controllers.fileExport

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser.{get, scalar}
import anorm._
import domain.edition.agri.EditionNotif
import domain.edition.agri.notif.survey.{EditionNotifEquipment, EditionNotifHoursPlages, EditionNotifRepartition, EditionNotifWaterTurns, NotifEquipment}
import domain.edition.agri.notif.{EditionLetter, EditionNotifSamplingPoint, EditionNotifSurvey, NotifSamplingPoint}
import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.agri_mobile.links.survey.parameters.SurveyParamsDao
import fr.belrabex.daeau.agri_mobile.survey.model.{Declaration, Survey}
import fr.belrabex.daeau.referentials.city.itf.CityDao
import fr.belrabex.daeau.referentials.contributor.itf.ContributorsDao
import fr.belrabex.daeau.referentials.contributor.model.Contributor
import fr.belrabex.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.belrabex.rabbitmq.util.LogUtil
import fr.belrabex.utils.{DateUtil, JobLogUtil}
import model.Cms
import org.joda.time.DateTime
import play.api.db.Database
import util.StringUtil

/**
 * Dependencies are injected as implicits, so they also satisfy implicit parameter lists without
 * being passed explicitly, such as the SandreCodeDao that createNotif requires. The class holds no
 * mutable state; its two fields are constants.
 */
class NotifEdition @Inject() (implicit logUtil: LogUtil, database: Database, sieauParametersDao: SieauParametersDao,
							  cityDao: CityDao, contributorsDao: ContributorsDao, sandreCodeDao: SandreCodeDao,
							  surveyParamsDao: SurveyParamsDao, jobLogUtil: JobLogUtil) {
	/**
	 * Name of the environment variable whose value prefixes CMS document links in getLetter; it is
	 * only read when a document is found.
	 */
	val urlUtils = "URL_UTILS"
	/**
	 * Spliced into the repartition query with #$, so a literal percent sign is appended to each
	 * share: a share of 40 renders as 40%.
	 */
	val percent = "%"

	/**
	 * Returns the notification, its PDF file name and the survey year for the survey that a
	 * declaration belongs to. All three lookups use single, so a missing or duplicated
	 * declaration, exploitation or codification throws, and the transaction is rolled back.
	 */
	def getNotif(idDeclaration: Long)(implicit jobId: Long): (EditionNotif, String, Int) = {
		// One transaction spans these lookups and the whole createNotif assembly, so every query
		// runs through the same connection.
		database.withTransaction { implicit c =>
			val survey = SQL"select * from agri_enquetes enq inner join agri_declarations dec on (enq.id = dec.enqueteid) where dec.id = $idDeclaration"
				.as(Survey.parser.single)
			val idExploitation = SQL"select codeexploitation from agri_declarations dec where dec.id = $idDeclaration"
				.as(scalar[Long].single)
			val codification = SQL"select codification from agri_exploitations where codeexploitation = $idExploitation"
				.as(scalar[String].single)
			// The file name follows the form codification_notification_year: codification ABC12
			// gives ABC12_notification_<year>.pdf. A survey with no year throws here, before any
			// notification data is read.
			val fileName = s"${codification}_notification_${survey.year.get}.pdf"

			// The job log entry is keyed by the exploitation code turned into a string. It is
			// issued before createNotif runs, so it is written even when the build later fails.
			jobLogUtil.log(jobId, s"lancement de la notification sur l'exploitaiton $codification", new DateTime(), idExploitation + "")
			(createNotif(idExploitation, survey), fileName, survey.year.get)
		}
	}

	/**
	 * Variant keyed by exploitation and year. It returns no year because the caller already
	 * supplies it.
	 */
	def getNotif(idExploitation: Long, year: Int): (EditionNotif, String) = {
		database.withTransaction { implicit c =>
			// Among type-1 surveys of that year in which the exploitation has a declaration, the
			// one with the latest end date wins. Limit 1 keeps single from failing when several
			// surveys match, while no match still throws.
			val survey = SQL"select ae.* from agri_enquetes ae where ae.annee = $year and ae.typeenquete = 1 and ae.id in (select ad.enqueteid from agri_declarations ad where ad.codeexploitation=$idExploitation) order by ae.datefin desc limit 1"
				.as(Survey.parser.single)
			val codification = SQL"select codification from agri_exploitations where codeexploitation = $idExploitation"
				.as(scalar[String].single)
			val fileName = s"${codification}_notification_$year.pdf"

			(createNotif(idExploitation, survey), fileName)
		}
	}

	/**
	 * Assembles the letter and the survey section for one exploitation and survey. It must run
	 * with an open connection, because every helper queries through the implicit c. The helpers do
	 * not depend on one another, so their order only decides the order in which the queries run.
	 */
	def createNotif(idExploitation: Long, survey: Survey)(implicit c: Connection, sandreCodeDao: SandreCodeDao): EditionNotif = {
		// A survey without a CMS row yields None. getLetter then substitutes a default Cms, and
		// the subtitle below stays None.
		val cms = SQL"select * from cms where id = ${survey.cmsId}".as(Cms.parser.singleOpt)

		// Columns are read by position, so the select list below must keep codification first and
		// the manager's name second.
		val parser: RowParser[String ~ String] = get[String](1) ~ get[String](2)
		val codifAndName = SQL"""select codification, nom from agri_exploitations left join intervenants on (codeintervenant = agri_exploitations.codegestionnaire)
                        where codeexploitation = $idExploitation""".as(parser.single)

		// Only the codification goes to the letter; the manager's name is used for the irrigator
		// label below.
		val letter = getLetter(idExploitation, survey, cms, Some(codifAndName._1))
		val installations = getInstallations(idExploitation, survey)
		val repartitions = getRepartitions(idExploitation, survey)
		val equipments = getEquipments(idExploitation, survey)
		val waterTurns = getWaterTurns(idExploitation, survey)
		val hoursPlages = getHoursPlages(idExploitation, survey)

		// The parameter is read as epoch milliseconds, and a non-numeric value makes toLong throw.
		// When it is absent, 0 is used, which is the epoch instant in the default time zone. Only
		// day and month are shown later, so the stored year does not matter.
		val lowWaterStartDate = new DateTime(sieauParametersDao.getString("lowWaterStartDate", "SIEAU") match {
			case Some(x) => x.toLong
			case None => 0

		})
		// Same parsing rule as the start date: missing means 0, non-numeric throws.
		val lowWaterEndDate = new DateTime(sieauParametersDao.getString("lowWaterEndDate", "SIEAU") match {
			case Some(x) => x.toLong
			case None => 0

		})

		// Irrigator label example: codification ABC12 and name X give [ABC12] X.
		val irrigator = s"[${codifAndName._1}] ${codifAndName._2}"
		// The period text is French, with month words from StringUtil.getMonth: a start on day 1
		// of month 6 renders as entre le 1 followed by that month word. A missing authorization
		// date becomes Some of an empty string rather than None.
		val surveyEdition = EditionNotifSurvey(
			cms.map(_.subtitle.getOrElse("")),
			Some(s"entre le ${lowWaterStartDate.getDayOfMonth} ${StringUtil.getMonth(lowWaterStartDate.getMonthOfYear)} et le ${lowWaterEndDate.getDayOfMonth} ${StringUtil.getMonth(lowWaterEndDate.getMonthOfYear)}"),
			Some(irrigator), survey.year, if (survey.authorizationDate.isDefined) Some(DateUtil.getDate(survey.authorizationDate.get)) else Some(""), installations, equipments, repartitions, waterTurns, hoursPlages)

		// Both the letter and the survey part are always present; only their inner fields may be
		// empty.
		EditionNotif(Some(letter), Some(surveyEdition))
	}

	/**
	 * Gathers what the cover letter needs. That is the managing contributor and their city name, a
	 * link to the latest CMS document, the survey's organization, and the exploitation's
	 * declaration for this survey.
	 */
	def getLetter(idExploitation: Long, survey: Survey, cms: Option[Cms],
				  codification: Option[String])(implicit c: Connection): EditionLetter = {
		val idOperator = SQL"select codegestionnaire from agri_exploitations where codeexploitation = $idExploitation".as(scalar[Long].single)
		// Uses single, so the exploitation must have exactly one declaration for this survey;
		// otherwise it throws.
		val declaration = SQL"select * from agri_declarations where codeexploitation = $idExploitation and enqueteid = ${survey.idSurvey}".as(Declaration.parser.single)
		// The manager code is narrowed to Int for the DAO. A code with no matching contributor
		// makes get throw.
		val sampler = contributorsDao.getWithId(idOperator.toInt).get
		// The city name is optional: an unknown city code gives None instead of failing.
		val city = SQL"select nom from communes where codecommune = ${sampler.cityCode}".as(scalar[String].singleOpt)
		// Only the most recently updated document of the CMS entry is linked. When cms is None the
		// bound value is NULL, id = NULL matches no row, and the link becomes Some of an empty
		// string.
		val link = SQL"select nom from cms_documents where id = ${cms.map(_.id)} order by datemaj desc limit 1".as(scalar[String].singleOpt) match {
			// The environment lookup runs only when a document exists, because getOrElse takes its
			// default by name; if URL_UTILS is then unset, the whole notification fails. No
			// separator is inserted: base B and document d.pdf give B followed by CMS/d.pdf.
			case Some(linkDoc) => Some(sys.env.getOrElse(urlUtils, throw new Exception("URL_UTILS is not in .env")) + "CMS/" + linkDoc)
			case None => Some("")
		}
		// The organization is the contributor recorded on the survey and may be None.
		val organization = SQL"select * from intervenants where codeintervenant = ${survey.contributorId}".as(Contributor.parser.singleOpt)

		new EditionLetter(cms.getOrElse(Cms()), sampler, city, link, organization, codification, survey, declaration)
	}

	/**
	 * Lists the sampling points linked to the exploitation during the survey year, with each
	 * point's reservoirs folded into ' / '-joined strings. It always returns Some, possibly of an
	 * empty sequence.
	 */
	def getInstallations(idExploitation: Long, survey: Survey)(implicit c: Connection): Option[Seq[EditionNotifSamplingPoint]] = {
		// The year is spliced with #$ because it sits inside a quoted date literal, where a bind
		// parameter cannot go. A link counts if it starts before 31/12 and ends after 01/01 of
		// that year, with null bounds meaning open. Reservoirs are aggregated per group, so an
		// installation with two reservoirs yields one row with both identifiers joined by ' / '.
		val points = SQL"""select ai.identifiant                                                                                    idPP,
                  ai.nom                                                                                            nomPP,
                  '[' || c.codecommune || '] ' || c.nom                                                                                             commune,
                  liig.parcelle || ' ' || liig.section                                                              code_parcelle,
                  concat(getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', prel.typeprelevement), ' / ',
                         case
                             when prel.typeprelevement = 1 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                                               prel.natureprelevement)
                             when prel.typeprelevement = 2 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                                               prel.natureprelevement)
                             else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT', prel.natureprelevement)
                             END)                                                                                   typeAndNaturePrel,
                  bv.nom                                                                                            bv,
                  apo.profondeur,
                  '[' || uge.identifiant || '] ' || uge.nom || ' / ' || '[' || suge.identifiant || '] ' || suge.nom uges,
                  case
                      when aepp.codeetat = 1 then 'Utilisé'
                      when aepp.codeetat = 2 then 'Non utilisé'
                      when aepp.codeetat = 3 then 'Clos' end                                                        statutPP,
                  string_agg(apr.identifiant, ' / ')                                                                 re_id,
                  string_agg(art.nom, ' / ')                                                                         re_type,
                  string_agg(apr.capacite::text, ' / ')                                                              re_capacite,
                  string_agg(case when apr.retenuepartagee is true then 'OUI' else 'NON' end, ' / ')                 re_partage
           from agri_exploitations_points_prelevements aepp
                    inner join aep_installations ai on (aepp.codeinstallation = ai.codeinstallation)
                    left join agri_prel prel on (prel.codeinstallation = ai.codeinstallation)
                    left join communes c on (ai.codecommune = c.codecommune)
                    left join lien_installations_info_geo liig on (aepp.codeinstallation = liig.codeinstallation)
                    left join aep_uge uge on (uge.codeuge = ai.codeuge)
                    left join aep_uge suge on (suge.codeuge = ai.codesousuge)
                    left join bassins_versants bv on (bv.codebv = prel.codebv)
                    left join agri_prel_reservoirs apr on (aepp.codeinstallation = apr.codeinstallation)
                    left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                    left join agri_retenues_types art on (art.id = apr.typereservoir)
           where aepp.codeexploitation = $idExploitation and (aepp.datedebut is null or aepp.datedebut < to_date('31/12/#${survey.year.get}', 'DD/MM/YYYY')) and (aepp.datefin is null or aepp.datefin > to_date('01/01/#${survey.year.get}', 'DD/MM/YYYY'))
           group by ai.identifiant, ai.nom, c.nom, liig.parcelle, liig.section, prel.typeprelevement, prel.natureprelevement,
                    bv.nom, apo.profondeur, uge.identifiant, uge.nom, suge.identifiant, suge.nom, aepp.codeetat, c.codecommune
           order by c.codecommune, liig.parcelle, liig.section, ai.identifiant, re_id;"""
			.as(NotifSamplingPoint.parser.*).map((p: NotifSamplingPoint) => new EditionNotifSamplingPoint(p))

		Some(points)
	}

	/**
	 * For each installation active in the survey year, lists each pump situated on it (site type
	 * 7) and each meter situated on that pump (site type 8), with the exploitation's share of
	 * each. The pump and meter materials are inner-joined, so an installation lacking either in
	 * that year produces no row. Equipment must have no manager or the exploitation's manager.
	 */
	def getRepartitions(idExploitation: Long, survey: Survey)(implicit c: Connection): Option[Seq[EditionNotifRepartition]] = {
		// In the share table, typelien 1 links an installation to a pump and typelien 2 links a
		// pump to a meter. A missing share makes the concatenation with the percent sign null
		// rather than a bare %.
		Some(SQL"""SELECT distinct inst.identifiant                                       pp_id,
                            inst.nom                                               nom_pp,
                            gettownname(inst.codecommune)                          commune,
                            mat_pompe.code                                         ep_id,
                            mdt_pompe.libelle                                      ep_nature,
                            getsandrelabel('MAT.MOBILITE', mat_pompe.codemobilite) categorie,
                            concat(mp.debitfonctionnement, ' / ', mp.debitmaxi),
                            liig.parcelle || ' ' || liig.section                                                              code_parcelle,
                            arem_pompe.repartition || '#$percent'                          rep_pompe,
                            mat_compteur.code                                      dc_id,
                            mdt_compteur.libelle                                   dc_type,
                            to_char(mc.datepose AT TIME ZONE 'Europe/Paris', 'DD/MM/YYYY'),
                            mc.coefflecture,
                            arem_compteur.repartition || '#$percent'                       rep_compteur,
                            inst.codecommune,
                            liig.parcelle,
                            liig.section
            FROM agri_exploitations_points_prelevements pt
                     inner join aep_installations inst on (pt.codeinstallation = inst.codeinstallation)
                     left join lien_installations_info_geo liig on (inst.codeinstallation = liig.codeinstallation)
                     left join mat_divers_situations sit_pompe
                               on (sit_pompe.typesite = 7 and sit_pompe.codesite = pt.codeinstallation
                                   and (sit_pompe.datesituation is null OR sit_pompe.datesituation < to_date('31/12/#${survey.year.get}', 'DD/MM/YYYY'))
                                   and (sit_pompe.datefinsituation is null OR sit_pompe.datefinsituation > to_date('01/01/#${survey.year.get}', 'DD/MM/YYYY')))
                     inner join mat_divers mat_pompe on (mat_pompe.id = sit_pompe.id and (mat_pompe.codegestionnaire is null or mat_pompe.codegestionnaire = (select ae.codegestionnaire from agri_exploitations ae where codeexploitation = $idExploitation)))
                     left join mat_divers_types mdt_pompe on (mat_pompe.type = mdt_pompe.typedivers)
                     left join mat_pompes mp on (mp.id = mat_pompe.id)
                     left join agri_repartition_exploitation_materiel arem_pompe
                               on (arem_pompe.typelien = 1 and arem_pompe.idelement1 = pt.codeinstallation and
                                   arem_pompe.idelement2 = mat_pompe.id and arem_pompe.codeexploitation = $idExploitation)
                     left join mat_divers_situations sit_compteur
                               on (sit_compteur.typesite = 8 and sit_compteur.codesite = mat_pompe.id
                                   and (sit_compteur.datesituation is null OR sit_compteur.datesituation < to_date('31/12/#${survey.year.get}', 'DD/MM/YYYY'))
                                   and (sit_compteur.datefinsituation is null OR sit_compteur.datefinsituation > to_date('01/01/#${survey.year.get}', 'DD/MM/YYYY')))
                     inner join mat_divers mat_compteur on (mat_compteur.id = sit_compteur.id and (mat_compteur.codegestionnaire is null or mat_compteur.codegestionnaire = (select ae.codegestionnaire from agri_exploitations ae where codeexploitation = $idExploitation)))
                     left join mat_comptages mc on (mc.codeinstallation = mat_compteur.id)
                     left join mat_divers_types mdt_compteur on (mc.type = mdt_compteur.typedivers)
                     left join agri_repartition_exploitation_materiel arem_compteur
                               on (arem_compteur.typelien = 2 and arem_compteur.idelement1 = mat_pompe.id and
                                   arem_compteur.idelement2 = mat_compteur.id and arem_compteur.codeexploitation = $idExploitation)
            where pt.codeexploitation = $idExploitation
              and (pt.datedebut is null OR pt.datedebut < to_date('31/12/#${survey.year.get}', 'DD/MM/YYYY'))
              and (pt.datefin is null OR pt.datefin > to_date('01/01/#${survey.year.get}', 'DD/MM/YYYY'))
            order by inst.codecommune, liig.parcelle, liig.section, mat_pompe.code, mat_compteur.code;""".as(EditionNotifRepartition.parser.*))
	}

	/**
	 * Builds the per-installation volume table. Usages are filtered by the survey's parameters,
	 * and the monthly distribution of each installation is summed into twelve values.
	 */
	def getEquipments(idExploitation: Long, survey: Survey)(implicit c: Connection): Option[Seq[EditionNotifEquipment]] = {
		val paramsSurvey = surveyParamsDao.getSurveyParamsWC(survey.idSurvey)

		// The usagesInNotification filter is skipped when the parameter is absent, has no value,
		// contains all, or lists no ids. Otherwise its space-separated ids become an idusage
		// filter: a value of 3 7 gives ids 3 and 7, which are passed to inList.
		val paramsSQL = paramsSurvey.find(p => p.parameter == "usagesInNotification") match {
			case Some(param) => param.value match {
				case Some(value) =>
					if (value.contains("all"))
						""
					else {
						// Repeated spaces leave empty tokens, which are dropped here. Any other
						// non-numeric token makes toInt throw.
						val ids = value.split(" ").filter(id => !id.equals("")).map(id => id.toInt)
						if (ids.isEmpty)
							""
						else
							s" and apup.idusage in (${fr.belrabex.utils.StringUtil.inList(ids)})"
					}
				case _ => ""
			}
			case _ => ""
		}

		// volumesInNotification picks which pair of volume columns is summed. Any other value,
		// including a missing one that defaults to authorized, falls back to the authorized
		// columns, but typeVolume keeps the raw value for f_calc_volume_repartition.
		val (volume, volumeetiage, typeVolume) = paramsSurvey.find(p => p.parameter == "volumesInNotification") match {
			case Some(param) =>
				param.value.getOrElse("authorized") match {
					case "requested" => ("apv.volumedemande", "apv.volumedemandeetiage", "requested")
					case "allocated" => ("apv.volumeattribue", "apv.volumeattribueetiage", "allocated")
					case other       => ("apv.volumeautorise", "apv.volumeautorisetiage", other)
				}
			case _ => ("apv.volumeautorise", "apv.volumeautorisetiage", "authorized")
		}

		// Column names and the usage filter are spliced with #$ because they are SQL text, not
		// values, while typeVolume, the exploitation and the year are bound with $. The filter
		// appears in both the usage and volume subqueries, so excluded usages affect neither
		// labels nor volumes. An installation is kept only if it has a volume or low-water volume
		// for the year.
		val equipments = SQL"""SELECT distinct ppes.codespompes,
                            inst.identifiant,
                            inst.nom,
                            concat(getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', prel.typeprelevement), ' / ',
                                   case
                                       when prel.typeprelevement = 1 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                                                         prel.natureprelevement)
                                       when prel.typeprelevement = 2 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                                                         prel.natureprelevement)
                                       else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT', prel.natureprelevement)
                                       END)                                                  typeAndNaturePrel,
                            vol.debitautorisation,
                            vol.volume,
                            vol.volumeetiage,
                            gettownname(inst.codecommune)                                    commune,
                            concat(inst.localisation, ' / ', geo.parcelle, ' ', geo.section) parcelle,
                            concat(prel.description, ' / ', ouv.debitreserve),
                            getsandrelabel('PREL_AGRI.SECTEUR_SECHERESSE', prel.secteursecheresse),
                            concat(uge.identifiant, ' - ', uge.nom),
                            concat(subuge.identifiant, ' - ', subuge.nom),
                            usages.labels,
                            usages.cultures,
                            usages.surfaces,
                            usages.surfaceAll,
                            usages.modesIrrig,
                            retenues.re_id,
                            retenues.re_type,
                            retenues.re_capacite,
                            retenues.re_partage,
                            usages.reps,
                            inst.codecommune,
                            geo.parcelle,
                            geo.section
            FROM agri_exploitations_points_prelevements pt
                     inner join aep_installations inst on (pt.codeinstallation = inst.codeinstallation)
                     left join agri_prel prel on (prel.codeinstallation = inst.codeinstallation)
                     left join lien_installations_info_geo geo on (geo.codeinstallation = inst.codeinstallation)
                     left join agri_prel_ouvrages ouv on (inst.codeinstallation = ouv.codeinstallation)
                     left join (select res.codeinstallation, string_agg(res.identifiant, ' / ')                                                                 re_id,
                                       string_agg(art.nom, ' / ')                                                                         re_type,
                                       sum(res.capacite)                                                              re_capacite,
                                       string_agg(case when res.retenuepartagee is true then 'OUI' else 'NON' end, ' / ')                 re_partage
                                from agri_prel_reservoirs res
                                         left join agri_retenues_types art on (art.id = res.typereservoir)
                                group by res.codeinstallation) retenues on (retenues.codeinstallation = pt.codeinstallation)
                     left join aep_uge uge on (uge.codeuge = inst.codeuge)
                     left join aep_uge subuge on (subuge.codeuge = inst.codesousuge)
                     left join (select sit.codesite, STRING_AGG(mat.code, ' / ') codespompes
                                from mat_divers_situations sit
                                    inner join mat_divers mat on (mat.id = sit.id and (mat.codegestionnaire is null or mat.codegestionnaire = (select ae.codegestionnaire from agri_exploitations ae where codeexploitation = $idExploitation)))
                                where typesite = 7
                                group by codesite
            ) ppes on (ppes.codesite = pt.codeinstallation)
                     left join (select apup.codeinstallation, string_agg(round(apup.surface::numeric, 1)::text, ' / ') surfaceAll,
                                       string_agg(distinct au.description, ' / ') labels,
                                       string_agg(distinct c.libelle, ' / ') cultures,
                                       sum(apup.surface) surfaces,
                                       string_agg(distinct aumi.libelle, ' / ') modesIrrig,
                                       string_agg(f_calc_volume_repartition(apup.idusageprevi, $typeVolume), ' / ') reps
                                from agri_prel_usages_previ apup
                                                                      left join agri_usages au on (apup.idusage = au.idusage)
                                                                      left join agri_cultures c on (apup.idculture = c.cid)
                                                                      left join agri_usages_modes_irrigation aumi on (apup.modeirrigation = aumi.id)
                                where anneedemande = ${survey.year.get}
                                  and anneeencours is not true and enqueteid = ${survey.idSurvey}
                                  and apup.idexploitation = $idExploitation
								  #$paramsSQL
                                group by codeinstallation
            ) usages on (usages.codeinstallation = pt.codeinstallation)
                     left join (select apv.codeinstallation,
                                       max(apv.debitautorisation)   debitautorisation,
                                       sum(#$volume)      volume,
                                       sum(#$volumeetiage) volumeetiage
                                from agri_prel_volumes apv
                                         left join agri_prel_usages_previ apup on (apup.idusageprevi = apv.idusageprevi)
                                where apv.idexploitation = $idExploitation
                                  and apv.anneedemande = ${survey.year.get}
								  #$paramsSQL
                                group by apv.codeinstallation
            ) vol on (vol.codeinstallation = pt.codeinstallation)
            where pt.codeexploitation = $idExploitation
              and (vol.volume is not null or vol.volumeetiage is not null)
            order by inst.codecommune, geo.parcelle, geo.section, ppes.codespompes;"""
			.as(NotifEquipment.parser.*)

		Some(equipments.map { equipment =>
			// usagesMonths holds ' / '-separated entries whose monthly fields are summed month by
			// month: two entries whose third field is 5 and 3 give January 8.0. Entries of another
			// length are skipped, so if none qualifies every month is Some(0.0), while an absent
			// value gives all None.
			val (jan, feb, mars, apr, may, jun, jul, aug, sept, oct, nov, dec) = equipment.usagesMonths match {
				case Some(usagesMonths) =>
					val month = Array.fill[Double](12){0}
					// each entry has 14 ';'-separated fields, the 12 monthly values start at index 2
					usagesMonths.split(" / ").foreach { year =>
						val allMonths = year.split(";").map(d => {
							if(d.isEmpty) "0"
							else d
						})
						if(allMonths.length == 14) {
							for(i <- 0 until 12) {
								month(i) += allMonths(i + 2).toDouble
							}
						}
					}
					(Some(month(0)), Some(month(1)), Some(month(2)), Some(month(3)), Some(month(4)), Some(month(5)),
						Some(month(6)), Some(month(7)), Some(month(8)), Some(month(9)), Some(month(10)), Some(month(11)))
				case _ => (None, None, None, None, None, None, None, None, None, None, None, None)
			}

			new EditionNotifEquipment(equipment, jan, feb, mars, apr, may, jun, jul, aug, sept, oct, nov, dec)
		})
	}

	/**
	 * Lists the water-turn rows recorded for the exploitation in the survey year, limited to
	 * installations whose link has state 1, which getInstallations labels Utilisé. The inner joins
	 * drop turns whose material or installation row is missing, and distinct collapses identical
	 * rows.
	 */
	def getWaterTurns(idExploitation: Long, survey: Survey)(implicit c: Connection): Option[Seq[EditionNotifWaterTurns]] = {
		Some(
			SQL"""select distinct inst.identifiant,
                            mat.code,
                            getsandrelabel('PREL_AGRI.SECTEUR_SECHERESSE', prel.secteursecheresse),
                            gettownname(inst.codecommune) commune,
                            concat(inst.localisation, ' / ', geo.parcelle,  ' ', geo.section) parcelle,
                            '[' || uge.identifiant || '] ' || uge.nom || ' / ' || '[' || suge.identifiant || '] ' || suge.nom uges,
                            jour1, jour2, jour3, jour4, jour5, jour6, jour7,
                            tour.commentaire
            from agri_tour_eau tour
                     inner join agri_exploitations_points_prelevements pt on (pt.codeinstallation = tour.codeinstallation and pt.codeexploitation = tour.codeexploitation)
                     inner join mat_divers mat on (mat.id = tour.idmateriel)
                     inner join aep_installations inst on (tour.codeinstallation = inst.codeinstallation)
                     left join aep_uge uge on (uge.codeuge = inst.codeuge)
                     left join aep_uge suge on (suge.codeuge = inst.codesousuge)
                     left join agri_prel prel on (tour.codeinstallation = prel.codeinstallation)
                     left join lien_installations_info_geo geo on (geo.codeinstallation = tour.codeinstallation)
                     left join agri_tour_eau_plages plgs on (plgs.idPlage = tour.idPlage)
                where tour.codeexploitation = $idExploitation and pt.codeetat = 1 and tour.annee = ${survey.year.get}
        """.as(EditionNotifWaterTurns.parser.*)
		)
	}

	/**
	 * Collects the distinct hour-slot strings used by the exploitation's water turns that year,
	 * under the same state-1 filter, and formats each one for display.
	 */
	def getHoursPlages(idExploitation: Long, survey: Survey)(implicit c: Connection): Option[Seq[EditionNotifHoursPlages]] = {
		val hoursPlages = SQL"""select distinct plgs.plages from agri_tour_eau tour
		                inner join agri_exploitations_points_prelevements pt on (pt.codeinstallation = tour.codeinstallation and pt.codeexploitation = tour.codeexploitation)
                        left join agri_tour_eau_plages plgs on (plgs.idPlage = tour.idPlage)
                    where tour.codeexploitation = $idExploitation and pt.codeetat = 1 and tour.annee = ${survey.year.get}
            """.as(scalar[String].*)

		Some(
			hoursPlages.map { hours =>
				EditionNotifHoursPlages(
					Some(
						hours.split("/").map { slot =>
							slot.split("-").map { hour =>
								s"${hour}h"
							}.mkString("-")
						}.mkString(" | ")
					)
				)
			}
		)
	}
}
