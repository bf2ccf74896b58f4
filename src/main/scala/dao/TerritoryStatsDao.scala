/*
 * Reads water-withdrawal volume statistics from the SQL database through Anorm and returns them as
 * domain rows. Four methods break a single uge down by point, usage, sampler and commune. Each one
 * unions separate branches for requested, attributed or authorized, and consumed volumes, then
 * sums them per key. getUgeAllVolumesStatsByDate runs those four inside one transaction. Other
 * methods summarise requested, attributed, authorized or consumed volumes for every management
 * unit and sub-unit, each on its own connection. getIrrigEfficiencyByUGE gathers station series
 * through territoryRseauDao and merges them into one GroupIrrigData.
 */
package dao

import java.sql.Connection

import anorm._
import domain.territory.{GroupIrrigData, UgeCityVolume, UgePointVolume, UgeSamplerVolume, _}
import domain.VolumeManagementUnit
import javax.inject.Inject
import fr.belrabex.daeau.administration.itf.SieauParametersDao
import fr.belrabex.daeau.referentials.managementUnits.itf.ManagementUnitsStationLinkDao
import fr.belrabex.utils.StringUtil
import org.joda.time.DateTime
import play.api.db.Database

/**
 * Every dependency is injected, and the Database is implicit. Methods that receive an implicit
 * Connection run on the caller's connection. The by-year and by-date management-unit methods open
 * their own connection through database.withConnection.
 */
class TerritoryStatsDao @Inject()(implicit database: Database, sieauParametersDao: SieauParametersDao,
										  managementUnitsStationLinkDao: ManagementUnitsStationLinkDao,
										  territoryRseauDao: TerritoryRseauDao) {

	/**
	 * The year for the requested, attributed and authorized branches comes only from startDate;
	 * consumed volumes use the full startDate to endDate window. For example, startDate 2023-10-01
	 * and endDate 2024-03-31 read requested volumes for 2023 and meter consumption across both
	 * calendar years. The tuple order is point, usage, sampler, commune.
	 */
	def getUgeAllVolumesStatsByDate(uge: Long, startDate: DateTime, endDate: DateTime)
	: (Seq[UgePointVolume], Seq[UgeUsageVolume], Seq[UgeSamplerVolume], Seq[UgeCityVolume]) = {
		val year = startDate.getYear
		// All four queries share the transaction's connection through the implicit c. If any of
		// them throws, Play's withTransaction rolls back and rethrows, so no partial tuple is
		// returned.
		database.withTransaction { implicit c =>
			(getUgeVolumesByPoint(uge, year, startDate, endDate), getUgeVolumesByUsage(uge, year, startDate, endDate),
				getUgeVolumesBySampler(uge, year, startDate, endDate), getUgeVolumesByCity(uge, year, startDate, endDate))
		}
	}

	/**
	 * One row per installation code. The query unions three branches, each filling only its own
	 * volume columns with the others null::real: attributed and authorized come from
	 * agri_prel_volumes, requested comes from agri_prel_usages_previ, and consumed comes from
	 * metered situations. The outer group then sums them per point. SQL sum skips nulls, so a
	 * point missing from a branch gets null for that column, not 0. An installation belongs to uge
	 * when either its codesousuge or its codeuge equals uge.
	 */
	def getUgeVolumesByPoint(uge: Long, year: Long, startDate: DateTime, endDate: DateTime)(implicit c: Connection): Seq[UgePointVolume] = {
		// Builds the optional usage filter from the "usagesInTerritoryCalcul" parameter. A missing
		// parameter, a missing value, or a value containing "all" gives an empty string, meaning
		// all usages. The same block is repeated in the usage, sampler, commune and asked-volume
		// methods, so a change here must be copied to each of them.
		val paramsSQL: String = sieauParametersDao.get("usagesInTerritoryCalcul", "SIEAU") match {
			case Some(param) => param.value match {
				case Some(value) =>
					// String.contains matches "all" anywhere in the value, not only as a whole
					// token.
					if (value.contains("all"))
						""
					else {
						// The value is split on single spaces and empty tokens are dropped, so "3
						// 12  7" yields 3, 12, 7. Any token that is not an integer throws
						// NumberFormatException before the query runs, and that includes tokens
						// separated by tabs or commas.
						val ids = value.split(" ")
								.filter(elem => !elem.equals(""))
								.map(elem => elem.toInt)
						// An empty id list gives no filter at all, so an in () clause is never
						// produced. Otherwise the ids are joined by StringUtil.inList and prefixed
						// with "and", so the fragment can be appended after an existing where
						// condition.
						if (ids.isEmpty) "" else "and apup.idusage in (" + StringUtil.inList(ids) + ")"
					}
				case _ => ""
			}
			case _ => ""
		}

		// In Anorm's SQL interpolator, each $ value becomes a bound parameter, while #$paramsSQL
		// is pasted in as raw SQL text. That fragment refers to the alias apup, so it only works
		// in the requested branch and in the join condition of the consumed branch. In the
		// consumed branch it sits inside a left join's ON clause, so it restricts which usage rows
		// join but never removes a point. Consumed volume is f_calc_volume_reel over counters: a
		// situation with typesite 8 whose codesite is the id of a typesite 7 situation on the
		// installation, with both overlapping the window and null dates treated as open. A missing
		// coefflecture defaults to 1, and a null result becomes 0.
		SQL"""select code,
					   nom,
					   commune,
					   typeprelevement,
					   natureprelevement,
					   codeparcelle,
					   x,
					   y,
					   typeprojection,
					   sum(allDatas.volumedemande)  as volumedemande,
					   sum(allDatas.volumeattribue) as volumeattribue,
					   sum(allDatas.volumeautorise) as volumeautorise,
					   sum(allDatas.volumeconsomme) as volumeconsomme
				from (select *
					  from (select ai.identifiant                              as code,
								   ai.nom                                      as nom,
								   '[' || c.codecommune || ']' || ' ' || c.nom as commune,
								   ap.typeprelevement,
								   ap.natureprelevement,
								   geo.parcelle || ' ' || geo.section          as codeparcelle,
								   ai.x,
								   ai.y,
								   ai.typeprojection,
								   null::real                                  as volumedemande,
								   sum(apv.volumeattribue)                     as volumeattribue,
								   sum(apv.volumeautorise)                     as volumeautorise,
								   null::real                                  as volumeconsomme
							from agri_prel_volumes apv
									 inner join aep_installations ai
												on (apv.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
									 left join agri_prel ap on (ap.codeinstallation = ai.codeinstallation)
									 left join lien_installations_info_geo geo on (geo.codeinstallation = ai.codeinstallation)
									 inner join communes c on (ai.codecommune = c.codecommune)
							where apv.anneedemande = $year
							group by ai.identifiant, ai.nom, c.codecommune, c.nom, ap.typeprelevement, ap.natureprelevement, ai.nom,
									 geo.parcelle, geo.section, ai.x, ai.y, ai.typeprojection
							order by ai.identifiant) as data1
					  union
					  select *
					  from (select ai.identifiant                              as code,
								   ai.nom                                      as nom,
								   '[' || c.codecommune || ']' || ' ' || c.nom as commune,
								   ap.typeprelevement,
								   ap.natureprelevement,
								   geo.parcelle || ' ' || geo.section          as codeparcelle,
								   ai.x,
								   ai.y,
								   ai.typeprojection,
								   sum(apup.volumedemandeannuel)               as volumedemande,
								   null::real                                  as volumeattribue,
								   null::real                                  as volumeautorise,
								   null::real                                  as volumeconsomme
							from agri_prel_usages_previ apup
									 inner join aep_installations ai
												on (apup.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
									 inner join agri_prel ap on (ap.codeinstallation = ai.codeinstallation)
									 left join lien_installations_info_geo geo on (geo.codeinstallation = ai.codeinstallation)
									 inner join communes c on (ai.codecommune = c.codecommune)
							where apup.anneedemande = $year
							  and apup.anneeencours is not true #$paramsSQL
							group by ai.identifiant, ai.nom, c.codecommune, c.nom, ap.typeprelevement, ap.natureprelevement, ai.nom,
									 geo.parcelle, geo.section, ai.x, ai.y, ai.typeprojection
							order by ai.identifiant) as data2
					  union
					  select data3.code,
							 data3.nom,
							 data3.commune,
							 typeprelevement,
							 natureprelevement,
							 data3.codeparcelle,
							 x,
							 y,
							 typeprojection,
							 data3.volumedemande,
							 data3.volumeattribue,
							 data3.volumeautorise,
							 sum(data3.volumeconsomme)
					  from (select distinct ai.identifiant                              as code,
											ai.nom                                      as nom,
											'[' || c.codecommune || ']' || ' ' || c.nom as commune,
											ap.typeprelevement,
											ap.natureprelevement,
											geo.parcelle || ' ' || geo.section          as codeparcelle,
											ai.x,
											ai.y,
											ai.typeprojection,
											null::real                                  as volumedemande,
											null::real                                  as volumeattribue,
											null::real                                  as volumeautorise,
											coalesce(f_calc_volume_reel(mds_count.id,
																		coalesce(counter.coefflecture, 1),
																		${startDate.toDate},6,
																		${endDate.toDate},4), 0)          as volumeconsomme
							from agri_exploitations_points_prelevements aepp
									 left join agri_prel_usages_previ apup on (apup.codeinstallation = aepp.codeinstallation and
																			   apup.idexploitation = aepp.codeexploitation and
																			   apup.anneedemande = $year
								and apup.anneeencours is not true #$paramsSQL)
									 inner join aep_installations ai
												on (aepp.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
									 left join agri_prel ap on (ap.codeinstallation = ai.codeinstallation)
									 left join lien_installations_info_geo geo on (geo.codeinstallation = ai.codeinstallation)
									 left join communes c on (ai.codecommune = c.codecommune)
									 inner join mat_divers_situations mds
												on (mds.typesite = 7 AND mds.codesite = ai.codeinstallation AND (mds.datesituation is null or mds.datesituation <= ${endDate.toDate}) AND (mds.datefinsituation is null or mds.datefinsituation >= ${startDate.toDate}))
									 inner join mat_divers_situations mds_count
												on (mds_count.typesite = 8 AND mds_count.codesite = mds.id AND (mds_count.datesituation is null or mds_count.datesituation <= ${endDate.toDate}) AND (mds_count.datefinsituation is null or mds_count.datefinsituation >= ${startDate.toDate}))
									 left join mat_comptages counter on (counter.codeinstallation = mds_count.id)) as data3
					  group by data3.code, data3.nom, data3.commune, typeprelevement, natureprelevement, data3.codeparcelle, x, y,
							   typeprojection, data3.volumedemande, data3.volumeattribue, data3.volumeautorise, data3.volumeconsomme,
							   data3.code, data3.nom, data3.commune, data3.codeparcelle, data3.volumedemande, data3.volumeattribue,
							   data3.volumeautorise
					  order by 1
					 ) as allDatas
				group by code, nom, commune, typeprelevement, natureprelevement, codeparcelle, x, y, typeprojection
				order by code;
		"""
				.as(UgePointVolume.parser.*)
	}

	/**
	 * One row per usage description and category, with missing labels reported as 'Inconnu'.
	 * Requested volumes are summed per usage for the year. Consumed volumes are summed per
	 * distinct counter per usage over the date window. Because aep_installations is inner-joined
	 * on apup.codeinstallation, the earlier left join acts as an inner one: only points with a
	 * usage row for the year (and passing the filter) contribute consumption. Here coefflecture is
	 * passed to f_calc_volume_reel without the default of 1 used by the other methods.
	 */
	def getUgeVolumesByUsage(uge: Long, year: Long, startDate: DateTime, endDate: DateTime)(implicit c: Connection):
	Seq[UgeUsageVolume] = {

		// Same usage filter rules as in getUgeVolumesByPoint.
		val paramsSQL: String = sieauParametersDao.get("usagesInTerritoryCalcul", "SIEAU") match {
			case Some(param) => param.value match {
				case Some(value) =>
					if (value.contains("all"))
						""
					else {
						val ids = value.split(" ")
								.filter(elem => !elem.equals(""))
								.map(elem => elem.toInt)
						if (ids.isEmpty) "" else "and apup.idusage in (" + StringUtil.inList(ids) + ")"
					}
				case _ => ""
			}
			case _ => ""
		}

		// The requested branch yields null consumption and the consumed branch yields null::real
		// requested volume. The outer sums therefore combine one value from each side per
		// description and category. The outer order is by description only.
		SQL"""select coalesce(description, 'Inconnu'), coalesce(category, 'Inconnu'),
								sum(allDatas.volumedemande)  as volumedemande,
								sum(allDatas.volumeconsomme) as volumeconsomme
				from (select au.description,
							 LEX_CatUsage.libelle          as category,
							 sum(apup.volumedemandeannuel) as volumedemande,
							 null                          as volumeconsomme
					  from agri_prel_usages_previ apup
							   inner join aep_installations ai
									on (apup.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
							   inner join agri_usages au on (apup.idusage = au.idusage)
							   left join codes_sandre LEX_CatUsage
										 on (au.categorieusage = LEX_CatUsage.code and LEX_CatUsage.champ = 'USAGES.CATEGORIE')
					  where apup.anneedemande = $year and apup.anneeencours is not true #$paramsSQL
					  group by au.description, category
					  union
					  select coalesce(description, 'Inconnu'), coalesce(category, 'Inconnu'), null::real as volumedemande, sum(coalesce(volumeconsomme, 0)) as volumeconsomme
						from (select distinct au.description,
											  LEX_CatUsage.libelle                                       as category,
											  mds_count.id,
											  f_calc_volume_reel(mds_count.id,
																 counter.coefflecture,
																 ${startDate.toDate},6,
																 ${endDate.toDate},4) as volumeconsomme
								from agri_exploitations_points_prelevements aepp
									   left join agri_prel_usages_previ apup on (apup.codeinstallation = aepp.codeinstallation and apup.idexploitation = aepp.codeexploitation and apup.anneedemande = $year
										  and apup.anneeencours is not true #$paramsSQL)
									   inner join aep_installations ai
											on (apup.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
									   left join agri_usages au on (apup.idusage = au.idusage)
									   inner join mat_divers_situations mds
												on (mds.typesite = 7 AND mds.codesite = ai.codeinstallation AND (mds.datesituation is null or mds.datesituation <= ${endDate.toDate}) AND (mds.datefinsituation is null or mds.datefinsituation >= ${startDate.toDate}))
									   inner join mat_divers_situations mds_count
												on (mds_count.typesite = 8 AND mds_count.codesite = mds.id AND (mds_count.datesituation is null or mds_count.datesituation <= ${endDate.toDate}) AND (mds_count.datefinsituation is null or mds_count.datefinsituation >= ${startDate.toDate}))
									   inner join mat_comptages counter on (counter.codeinstallation = mds_count.id)
									   left join codes_sandre LEX_CatUsage
												 on (au.categorieusage = LEX_CatUsage.code and LEX_CatUsage.champ = 'USAGES.CATEGORIE')) as consummedDatas
						group by description, category, volumedemande
					 ) as allDatas
				group by allDatas.description, allDatas.category
				order by allDatas.description;
		"""
				.as(UgeUsageVolume.parser.*)
	}

	/**
	 * One row per farm codification with its manager's name, commune and contact fields, plus
	 * summed requested and consumed volumes. Unlike the other per-uge methods, installations match
	 * only when codesousuge equals uge; an installation attached only through codeuge is left out.
	 * The consumed branch is filtered by the date window alone, with no year and no usage filter.
	 * Its commune is left-joined, while the requested branch inner-joins it, so a manager without
	 * a commune only appears with consumption.
	 */
	def getUgeVolumesBySampler(uge: Long, year: Long, startDate: DateTime, endDate: DateTime)(implicit c: Connection):
	Seq[UgeSamplerVolume] = {
		// Same usage filter rules as in getUgeVolumesByPoint; it applies only to the requested
		// branch below.
		val paramsSQL: String = sieauParametersDao.get("usagesInTerritoryCalcul", "SIEAU") match {
			case Some(param) => param.value match {
				case Some(value) =>
					if (value.contains("all"))
						""
					else {
						val ids = value.split(" ")
								.filter(elem => !elem.equals(""))
								.map(elem => elem.toInt)
						if (ids.isEmpty) "" else "and apup.idusage in (" + StringUtil.inList(ids) + ")"
					}
				case _ => ""
			}
			case _ => ""
		}
		// Within the consumed branch, f_calc_volume_reel is summed per farm and manager before the
		// union, and a null total becomes 0. A farm with withdrawal points but no counter in the
		// window produces no consumed row, because situations are inner-joined.
		SQL"""select code, preleveur, commune, telephone, portable, email,
					   sum(allDatas.volumedemande)  as volumedemande,
					   sum(allDatas.volumeconsomme) as volumeconsomme
				from (select ae.codification                                                              as code,
							 i.nom                                                                        as preleveur,
							 '[' || c.codecommune || ']' || ' ' || c.nom                                  as commune,
							 i.telephone,
							 i.portable,
							 i.email,
							 sum(apup.volumedemandeannuel)                                                  as volumedemande,
							 null as volumeconsomme
					  from agri_prel_usages_previ apup
							   inner join aep_installations ai on (apup.codeinstallation = ai.codeinstallation AND ai.codesousuge = $uge)
							   inner join agri_exploitations ae on (apup.idexploitation = ae.codeexploitation)
							   inner join intervenants i on (i.codeintervenant = ae.codegestionnaire)
							   inner join communes c on (i.codecommune = c.codecommune)
					  where apup.anneedemande = $year and apup.anneeencours is not true #$paramsSQL
					  group by ae.codification, i.nom, c.codecommune, c.nom, i.telephone, i.portable, i.email
					union
					  select ae.codification                                                              as code,
							   i.nom                                                                        as preleveur,
							   '[' || c.codecommune || ']' || ' ' || c.nom                                  as commune,
							   i.telephone,
							   i.portable,
							   i.email,
							   null                                                  as volumedemande,
							   coalesce(sum(f_calc_volume_reel(mds_count.id,
															   coalesce(counter.coefflecture, 1),
															   ${startDate.toDate},6,
															   ${endDate.toDate},4)), 0) as volumeconsomme
						from agri_exploitations_points_prelevements aepp
								 inner join aep_installations ai on (aepp.codeinstallation = ai.codeinstallation AND ai.codesousuge = $uge)
								 inner join agri_exploitations ae on (aepp.codeexploitation = ae.codeexploitation)
								 inner join intervenants i on (i.codeintervenant = ae.codegestionnaire)
								 inner join mat_divers_situations mds
											on (mds.typesite = 7 AND mds.codesite = ai.codeinstallation AND (mds.datesituation is null or mds.datesituation <= ${endDate.toDate}) AND (mds.datefinsituation is null or mds.datefinsituation >= ${startDate.toDate}))
								 inner join mat_divers_situations mds_count
											on (mds_count.typesite = 8 AND mds_count.codesite = mds.id AND (mds_count.datesituation is null or mds_count.datesituation <= ${endDate.toDate}) AND (mds_count.datefinsituation is null or mds_count.datefinsituation >= ${startDate.toDate}))
								 left join mat_comptages counter on (counter.codeinstallation = mds_count.id)
								 left join communes c on (i.codecommune = c.codecommune)
						group by ae.codification, i.nom, c.codecommune, c.nom, i.telephone, i.portable, i.email) as allDatas
				group by code, preleveur, commune, telephone, portable, email order by code;
		"""
				.as(UgeSamplerVolume.parser.*)
	}

	/**
	 * One row per commune code and name, combining three branches. The first two,
	 * attributed/authorized and requested, match installations on codesousuge or codeuge equal to
	 * uge. The consumed branch matches codesousuge only. Requested volumes carry the usage filter;
	 * attributed and authorized volumes do not.
	 */
	def getUgeVolumesByCity(uge: Long, year: Long, startDate: DateTime, endDate: DateTime)(implicit c: Connection):
	Seq[UgeCityVolume] = {
		// Same usage filter rules as in getUgeVolumesByPoint; it applies only to the requested
		// branch.
		val paramsSQL: String = sieauParametersDao.get("usagesInTerritoryCalcul", "SIEAU") match {
			case Some(param) => param.value match {
				case Some(value) =>
					if (value.contains("all"))
						""
					else {
						val ids = value.split(" ")
								.filter(elem => !elem.equals(""))
								.map(elem => elem.toInt)
						if (ids.isEmpty) "" else "and apup.idusage in (" + StringUtil.inList(ids) + ")"
					}
				case _ => ""
			}
			case _ => ""
		}
		// In the consumed branch, group by 1,2,3,4,5 refers to codeInsee, commune and the three
		// null volume columns of data3, so consumption is summed per commune. The commune is
		// left-joined there, so installations without a commune add up under a null codeInsee row.
		SQL"""select codeInsee,
					   commune,
					   sum(volumedemande)  as volumedemande,
					   sum(volumeattribue) as volumeattribue,
					   sum(volumeautorise) as volumeautorise,
					   sum(volumeconsomme) as volumeconsomme
				from (select *
					  from (select c.codecommune           as codeInsee,
								   c.nom                   as commune,
								   null::real              as volumedemande,
								   sum(apv.volumeattribue) as volumeattribue,
								   sum(apv.volumeautorise) as volumeautorise,
								   null::real              as volumeconsomme
							from agri_prel_volumes apv
									 inner join aep_installations ai
												on (apv.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
									 inner join agri_prel ap on (ap.codeinstallation = ai.codeinstallation)
									 inner join communes c on (ai.codecommune = c.codecommune)
							where apv.anneedemande = $year
							group by c.codecommune
							order by c.codecommune) as data1
					  union
					  select *
					  from (select c.codecommune                 as codeInsee,
								   c.nom                         as commune,
								   sum(apup.volumedemandeannuel) as volumedemande,
								   null::real                    as volumeattribue,
								   null::real                    as volumeautorise,
								   null::real                    as volumeconsomme
							from agri_prel_usages_previ apup
									 inner join aep_installations ai
												on (apup.codeinstallation = ai.codeinstallation AND ((ai.codesousuge is not null and ai.codesousuge = $uge) or (ai.codeuge is not null and ai.codeuge = $uge)))
									 inner join communes c on (ai.codecommune = c.codecommune)
							where apup.anneedemande = $year and apup.anneeencours is not true #$paramsSQL
							group by c.codecommune
							order by c.codecommune) as data2
					  union
					  select data3.codeInsee, data3.commune, data3.volumedemande, data3.volumeattribue, data3.volumeautorise, sum(data3.volumeconsomme)
						  from (select distinct aepp.codeinstallation, c.codecommune                                                                as codeInsee,
												c.codecommune as codecommune,
									   c.nom                                                                        as commune,
									   null::real                                                                   as volumedemande,
									   null::real                                                                   as volumeattribue,
									   null::real                                                                   as volumeautorise,
									   coalesce(f_calc_volume_reel(mds_count.id,
															   coalesce(counter.coefflecture, 1),
															   ${startDate.toDate},6,
															   ${endDate.toDate},4), 0) as volumeconsomme
								from agri_exploitations_points_prelevements aepp
								 inner join aep_installations ai
											on (aepp.codeinstallation = ai.codeinstallation AND ai.codesousuge = $uge)
								 left join communes c on (ai.codecommune = c.codecommune)
								 inner join mat_divers_situations mds
											on (mds.typesite = 7 AND mds.codesite = ai.codeinstallation AND (mds.datesituation is null or mds.datesituation <= ${endDate.toDate}) AND (mds.datefinsituation is null or mds.datefinsituation >= ${startDate.toDate}))
								 inner join mat_divers_situations mds_count
											on (mds_count.typesite = 8 AND mds_count.codesite = mds.id AND (mds_count.datesituation is null or mds_count.datesituation <= ${endDate.toDate}) AND (mds_count.datefinsituation is null or mds_count.datefinsituation >= ${startDate.toDate}))
								 left join mat_comptages counter on (counter.codeinstallation = mds_count.id)
							order by c.codecommune) as data3 group by 1,2,3,4,5) as allDatas
				group by codeInsee, commune;
		"""
				.as(UgeCityVolume.parser.*)
	}

	/**
	 * Requested volumes per management unit and sub-unit for the surveys whose annee equals year.
	 * Each inner row is one survey, unit, sub-unit and withdrawal type, with a rounded requested
	 * volume. It is left-joined to the reservoir capacity summed for the same survey, sub-unit
	 * code and withdrawal type. Both volume and capacity are then summed over the first four
	 * columns, sorted by them. Capacity stays null when no capacity row matches.
	 */
	def getAskedVolumesManagementUnitsByYear(year: Long): Seq[VolumeManagementUnit] = {
		// Same usage filter rules as in getUgeVolumesByPoint; it is spliced into the where clause
		// of the requested-volume subquery only.
		val paramsSQL: String = sieauParametersDao.get("usagesInTerritoryCalcul", "SIEAU") match {
			case Some(param) => param.value match {
				case Some(value) =>
					if (value.contains("all"))
						""
					else {
						val ids = value.split(" ")
								.filter(elem => !elem.equals(""))
								.map(elem => elem.toInt)
						if (ids.isEmpty) "" else "and apup.idusage in (" + StringUtil.inList(ids) + ")"
					}
				case _ => ""
			}
			case _ => ""
		}
		database.withConnection { implicit c =>
			// The survey join is a left join, but the where clause tests agri_enquetes.id, so rows
			// without a survey of that year are dropped.
			SQL"""select id_uge, nom_uge, id_ss_uge, nom_ss_uge, sum(volumedemande) volumedemande, sum(capacite) capacite
				  from (select agri_enquetes.commentaires      as enquete,
							   aep_uge.identifiant             as id_uge,
							   aep_uge.nom                     as nom_uge,
							   ss_uge.identifiant              as id_ss_uge,
							   ss_uge.nom                      as nom_ss_uge,
							   codes_sandre.libelle            as type_prelevement,
							   round(sum(volumedemandeannuel)) as volumedemande,
							   ss_uge.codeuge                  as code_ss_uge,
							   typeprelevement,
							   enqueteid
						from agri_prel_usages_previ apup
								 inner join aep_installations on (apup.codeinstallation = aep_installations.codeinstallation)
								 left join aep_uge on (aep_installations.codeuge = aep_uge.codeuge)
								 left join aep_uge as ss_uge on (aep_installations.codesousuge = ss_uge.codeuge)
								 left join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
								 left join codes_sandre on (agri_prel.typeprelevement = codes_sandre.code and
															champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
								 left join agri_enquetes on (apup.enqueteid = agri_enquetes.id)
						where agri_enquetes.id in (select id from agri_enquetes where annee = $year)
						  and apup.anneeencours is not true #$paramsSQL
						group by enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, code_ss_uge, typeprelevement,
								 enqueteid) as tb_bilan
						   left join (
					  select enqueteid, codesousuge, typeprelevement, sum(capacite) as capacite
					  from aep_installations
							   inner join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
							   left join agri_prel_reservoirs
										 on (aep_installations.codeinstallation = agri_prel_reservoirs.codeinstallation)
							   left join agri_declarations_pt_prel
										 on (aep_installations.codeinstallation = agri_declarations_pt_prel.codeinstallation)
					  where enqueteid in (select id from agri_enquetes where annee = $year)
					  group by enqueteid, codesousuge, typeprelevement
				  ) as tb_capacite
									 on (tb_bilan.enqueteid = tb_capacite.enqueteid and
										 tb_bilan.code_ss_uge = tb_capacite.codesousuge and
										 tb_bilan.typeprelevement = tb_capacite.typeprelevement)
				  group by 1,2,3,4 order by 1, 2, 3, 4;
           """.as(VolumeManagementUnit.parser.*)
		}
	}

	/**
	 * Attributed counterpart of getAskedVolumesManagementUnitsByYear, read from agri_prel_volumes.
	 * Rows are selected by anneedemande = year rather than by survey year, and no usage filter
	 * applies. Capacity still joins only for surveys whose annee is year, matched through
	 * idenquete. Volumes are rounded per inner group before the outer sum.
	 */
	def getAttributedVolumesManagementUnitsByYear(year: Long): Seq[VolumeManagementUnit] = {
		database.withConnection { implicit c =>
			SQL"""select id_uge, nom_uge, id_ss_uge, nom_ss_uge, sum(volumeattribue), sum(capacite)
				  from (select agri_enquetes.commentaires      as enquete,
							   aep_uge.identifiant             as id_uge,
							   aep_uge.nom                     as nom_uge,
							   ss_uge.identifiant              as id_ss_uge,
							   ss_uge.nom                      as nom_ss_uge,
							   codes_sandre.libelle            as type_prelevement,
							   round(sum(volumeattribue))       as volumeattribue,
							   ss_uge.codeuge                  as code_ss_uge,
							   typeprelevement,
							   idenquete
						from agri_prel_volumes
								 inner join aep_installations
											on (agri_prel_volumes.codeinstallation = aep_installations.codeinstallation)
								 left join aep_uge on (aep_installations.codeuge = aep_uge.codeuge)
								 left join aep_uge as ss_uge on (aep_installations.codesousuge = ss_uge.codeuge)
								 left join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
								 left join codes_sandre on (agri_prel.typeprelevement = codes_sandre.code and
															champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
								 left join agri_enquetes on (agri_prel_volumes.idenquete = agri_enquetes.id)
						where anneedemande = $year
						group by enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, code_ss_uge, typeprelevement,
							idenquete) as tb_bilan
						   left join (
					  select enqueteid, codesousuge, typeprelevement, sum(capacite) as capacite
					  from aep_installations
							   inner join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
							   left join agri_prel_reservoirs
										 on (aep_installations.codeinstallation = agri_prel_reservoirs.codeinstallation)
							   left join agri_declarations_pt_prel
										 on (aep_installations.codeinstallation = agri_declarations_pt_prel.codeinstallation)
					  where enqueteid in (select id from agri_enquetes where annee = $year)
				  group by enqueteid, codesousuge, typeprelevement) as tb_capacite
				on (tb_bilan.idenquete=tb_capacite.enqueteid and tb_bilan.code_ss_uge=tb_capacite.codesousuge and tb_bilan.typeprelevement=tb_capacite.typeprelevement)
					   group by 1,2,3,4 order by 1,2,3,4;
           """.as(VolumeManagementUnit.parser.*)
		}
	}

	/**
	 * Same query as getAttributedVolumesManagementUnitsByYear, except that volumeautorise is
	 * summed in place of volumeattribue. A change to one of these two queries likely needs
	 * mirroring in the other.
	 */
	def getAuthorizedVolumesManagementUnitsByYear(year: Long): Seq[VolumeManagementUnit] = {
		database.withConnection { implicit c =>
			SQL"""select id_uge, nom_uge, id_ss_uge, nom_ss_uge, sum(volumeautorise), sum(capacite)
				  from (select agri_enquetes.commentaires      as enquete,
							   aep_uge.identifiant             as id_uge,
							   aep_uge.nom                     as nom_uge,
							   ss_uge.identifiant              as id_ss_uge,
							   ss_uge.nom                      as nom_ss_uge,
							   codes_sandre.libelle            as type_prelevement,
							   round(sum(volumeautorise))       as volumeautorise,
							   ss_uge.codeuge                  as code_ss_uge,
							   typeprelevement,
							   idenquete
						from agri_prel_volumes
								 inner join aep_installations
											on (agri_prel_volumes.codeinstallation = aep_installations.codeinstallation)
								 left join aep_uge on (aep_installations.codeuge = aep_uge.codeuge)
								 left join aep_uge as ss_uge on (aep_installations.codesousuge = ss_uge.codeuge)
								 left join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
								 left join codes_sandre on (agri_prel.typeprelevement = codes_sandre.code and
															champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
								 left join agri_enquetes on (agri_prel_volumes.idenquete = agri_enquetes.id)
						where anneedemande = $year
						group by enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, code_ss_uge, typeprelevement,
							idenquete) as tb_bilan
						   left join (
					  select enqueteid, codesousuge, typeprelevement, sum(capacite) as capacite
					  from aep_installations
							   inner join agri_prel on (aep_installations.codeinstallation = agri_prel.codeinstallation)
							   left join agri_prel_reservoirs
										 on (aep_installations.codeinstallation = agri_prel_reservoirs.codeinstallation)
							   left join agri_declarations_pt_prel
										 on (aep_installations.codeinstallation = agri_declarations_pt_prel.codeinstallation)
					  where enqueteid in (select id from agri_enquetes where annee = $year)
				  group by enqueteid, codesousuge, typeprelevement) as tb_capacite
				on (tb_bilan.idenquete=tb_capacite.enqueteid and tb_bilan.code_ss_uge=tb_capacite.codesousuge and tb_bilan.typeprelevement=tb_capacite.typeprelevement)
					   group by 1,2,3,4 order by 1,2,3,4;
           """.as(VolumeManagementUnit.parser.*)
		}
	}

	/**
	 * Consumed volume per unit and sub-unit over the window, with a null capacity column. Each
	 * installation joins every aep_uge row matching its codesousuge or its codeuge. An
	 * installation with both set therefore appears twice, once under the sub-unit row and once
	 * under the unit row, and its consumption counts in both groups. The distinct, which includes
	 * mds_count.id, keeps one volume per counter per group. Null volumes become 0 before summing.
	 * Only installations with a counter situation overlapping the window appear.
	 */
	def getConsumedVolumesManagementUnitsByDate(startDate: DateTime, endDate: DateTime): Seq[VolumeManagementUnit] = {
		database.withConnection { implicit c =>
			SQL"""select id_uge, nom_uge, id_ss_uge, nom_ss_uge, sum(coalesce(volume, 0)) as volume, null
					from (select distinct id_uge,
										  nom_uge,
										  id_ss_uge,
										  nom_ss_uge,
										  mds_count.id,
										  f_calc_volume_reel(mds_count.id,
															 coalesce(counter.coefflecture, 1),
															 ${startDate.toDate},6,
															 ${endDate.toDate},4) as volume
						  from (select au.identifiant     as id_uge,
									   au.nom             as nom_uge,
									   ss_uge.identifiant as id_ss_uge,
									   ss_uge.nom         as nom_ss_uge,
									   ai.codeinstallation
								from aep_installations ai
										 inner join aep_uge au
                          					on ((ai.codesousuge is not null and ai.codesousuge = au.codeuge) or (ai.codeuge is not null and ai.codeuge = au.codeuge))
										 left join aep_uge as ss_uge on (ai.codesousuge = ss_uge.codeuge))
								   as allDatas
								 inner join mat_divers_situations mds
											on (mds.typesite = 7 AND mds.codesite = allDatas.codeinstallation AND (mds.datesituation is null or mds.datesituation <= ${endDate.toDate}) AND (mds.datefinsituation is null or mds.datefinsituation >= ${startDate.toDate}))
								 inner join mat_divers_situations mds_count
											on (mds_count.typesite = 8 AND mds_count.codesite = mds.id AND (mds_count.datesituation is null or mds_count.datesituation <= ${endDate.toDate}) AND (mds_count.datefinsituation is null or mds_count.datefinsituation >= ${startDate.toDate}))
								 left join mat_comptages counter on (counter.codeinstallation = mds_count.id)) as volumesDatas
							group by id_ss_uge, id_uge, nom_uge, id_ss_uge, nom_ss_uge
							order by id_ss_uge;
           """.as(VolumeManagementUnit.parser.*)
		}
	}

	/**
	 * Assembles irrigation data for one uge. It loads the uge's station links, then splits them by
	 * stationType: 2 goes to hydro values, 4 to temperature, rain and ETP, and 1 to piezo values.
	 * Each series is fetched for a past window and a scenario window, and everything is merged
	 * into the result of getAgronomyPart. The current week number comes from the system clock, so
	 * the result depends on the day the method is called.
	 */
	def getIrrigEfficiencyByUGE(uge: Long, year: Long, scenarYear:Option[Int]): GroupIrrigData = {
		database.withConnection { implicit c =>
			// The station links are read once, and all three filters below work on that same list.
			val stationsLink = managementUnitsStationLinkDao.getManagementUnitStationLinkWC(uge)
			// Each new DateTime() reads the clock in the default time zone. The week here and the
			// year on the next line come from separate reads.
			val actualWeek = new DateTime().getWeekOfWeekyear
			val actualYear = new DateTime().getYear

			// The past window runs from the Monday of week 1 to the Sunday of the current week
			// number. Both dates are computed after setting today's date to the requested year.
			// For example, in week 20 with year 2022, the window ends on the Sunday of week 20 of
			// that week-year. If year has fewer weeks than the current week number,
			// withWeekOfWeekyear throws.
			val firstDatePast = new DateTime().withYear(year.toInt).withWeekOfWeekyear(1).withDayOfWeek(1)
			val lastDatePast = new DateTime().withYear(year.toInt).withWeekOfWeekyear(actualWeek).withDayOfWeek(7)
			// Scenario window: from the Monday after the current week to the Sunday of week 52, in
			// scenarYear or else the current year. In the last week of a week-year, that Monday is
			// in the next week-year, which leaves the window empty. Week 53, when present, is never
			// included.
			val firstDateScenar = new DateTime().withYear(scenarYear.getOrElse(actualYear)).withWeekOfWeekyear(1).plusWeeks(actualWeek).withDayOfWeek(1)
			val lastDateScenar = new DateTime().withYear(scenarYear.getOrElse(actualYear)).withWeekOfWeekyear(52).withDayOfWeek(7)

			// Hydro stations are the only series fetched without actualWeek.
			val hydros = stationsLink.filter(_.stationType == 2)
			val hydrosValues = territoryRseauDao.getHydrosValues(hydros, firstDatePast, lastDatePast, firstDateScenar, lastDateScenar)

			// The same pluvio station list feeds the temperature, rain and ETP queries, each with
			// identical windows and week.
			val pluvios = stationsLink.filter(_.stationType == 4)
			val tempValues = territoryRseauDao.getTempValues(pluvios, firstDatePast, lastDatePast, firstDateScenar, lastDateScenar, actualWeek)
			val rainValues = territoryRseauDao.getRainsValues(pluvios, firstDatePast, lastDatePast, firstDateScenar, lastDateScenar, actualWeek)
			val etpValues = territoryRseauDao.getETPValues(pluvios, firstDatePast, lastDatePast, firstDateScenar, lastDateScenar, actualWeek)

			val piezos = stationsLink.filter(elem => {
				elem.stationType == 1
			})

			// Piezo stations are filtered with the same kind of test as the others, using
			// stationType 1.
			val allPiezosValues = territoryRseauDao.getPiezosValues(piezos, firstDatePast, lastDatePast, firstDateScenar, lastDateScenar, actualWeek)
			// getAgronomyPart computes the agronomy part from the rain values. The copy then
			// overwrites tempDatas, etpDatas, hydrosDatas, rainDatas and piezos with the series
			// fetched above, so any values getAgronomyPart placed in those five fields are
			// replaced. rainDatas receives the same rainValues it was given.
			territoryRseauDao.getAgronomyPart(rainValues, uge, year, actualWeek).copy(tempDatas = tempValues,etpDatas = etpValues,hydrosDatas = hydrosValues,
				rainDatas = rainValues,piezos = allPiezosValues)
		}
	}
}
