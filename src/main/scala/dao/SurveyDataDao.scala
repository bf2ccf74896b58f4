/*
 * Reads and updates survey data about withdrawal points, their usages, pumps, meters and
 * reservoirs, using hand-written PostgreSQL run through Anorm on the injected Play Database. Each
 * public method borrows a connection with withConnection and runs its statements there. Read
 * methods parse every row with the matching domain parser before the block ends and the connection
 * is released. The two forecast entry points differ only in the WHERE text and usage-join text
 * they pass to getForecastRequest, which splices both in as raw SQL. The one shared field is
 * pourcent, a "%" string that several queries splice in with #$ to build percentage labels.
 */
package dao

import anorm._
import domain.survey._
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/**
 * Survey data persistence
 *
 * @param database DB connection implicit
 */
class SurveyDataDao @Inject()(implicit database: Database) {

  /**
   * Survey data Breakdown
   *
   * @param idSurvey The survey ID
   * @return Sequence of breakdown values matching the survey
   */
  def getSurveyBreakdown(idSurvey: Long): Seq[BreakdownSurvey] =
    // The whole result is parsed with BreakdownSurvey.parser.* inside the block, so every row is
    // read into a Seq before the connection goes back to the pool. Returning a lazy cursor from
    // here would fail once the block exits. The method returns an empty Seq when the survey has no
    // usage rows.
    database.withConnection { implicit c =>
      // tb_bilan sums and rounds the requested annual volume for each survey, UGE, sub-UGE and
      // withdrawal type. For example, usages of 1200.4 and 300.3 in the same group give
      // round(1500.7) = 1501. tb_capacite sums reservoir capacity for each survey, sub-UGE code
      // and withdrawal type. The left join keeps every tb_bilan group, so capacite is null where
      // no capacity row matches on all three keys. $idSurvey is bound as a JDBC parameter in both
      // subqueries, not pasted in as text. Rows are sorted by the first six output columns, from
      // survey label down to withdrawal type.
      SQL"""select enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, volumedemande, tb_capacite.capacite from
            (select agri_enquetes.libelle as enquete, aep_uge.identifiant as id_uge, aep_uge.nom as nom_uge, ss_uge.identifiant as id_ss_uge, ss_uge.nom as nom_ss_uge, codes_sandre.libelle as type_prelevement, round(sum(volumedemandeannuel)) as volumedemande, ss_uge.codeuge as code_ss_uge, typeprelevement, enqueteid
            from agri_prel_usages_previ inner join aep_installations on (agri_prel_usages_previ.codeinstallation=aep_installations.codeinstallation)
            left join aep_uge on (aep_installations.codeuge=aep_uge.codeuge) left join aep_uge as ss_uge on (aep_installations.codesousuge=ss_uge.codeuge)
            left join agri_prel on (aep_installations.codeinstallation=agri_prel.codeinstallation) left join codes_sandre on (agri_prel.typeprelevement=codes_sandre.code and champ='PREL_AGRI.TYPE_PRELEVEMENT')
            left join agri_enquetes on (agri_prel_usages_previ.enqueteid=agri_enquetes.id)
            where agri_enquetes.id=$idSurvey
            group by enquete, id_uge, nom_uge, id_ss_uge, nom_ss_uge, type_prelevement, code_ss_uge, typeprelevement, enqueteid) as tb_bilan
         left join (
            select enqueteid,codesousuge, typeprelevement, sum(capacite) as capacite
            from aep_installations inner join agri_prel on (aep_installations.codeinstallation=agri_prel.codeinstallation)
            left join agri_prel_reservoirs on (aep_installations.codeinstallation=agri_prel_reservoirs.codeinstallation)
            left join agri_declarations_pt_prel on (aep_installations.codeinstallation=agri_declarations_pt_prel.codeinstallation)
            where enqueteid=$idSurvey
            group by enqueteid, codesousuge, typeprelevement
            ) as tb_capacite
         on (tb_bilan.enqueteid=tb_capacite.enqueteid and tb_bilan.code_ss_uge=tb_capacite.codesousuge and tb_bilan.typeprelevement=tb_capacite.typeprelevement)
         order by 1,2,3,4,5,6;
           """.as(BreakdownSurvey.parser.*)
    }

  /**
   * Survey data forecast
   *
   * @param idSurvey The survey IDs
   * @return Sequence of forecast values matching the surveys
   */
  def getSurveyForecast(idSurvey: Seq[Int]): Seq[ForecastSurvey] = {
    // Exclure les points dont le statut est non utilisé
    val conditions = s"where adpp.enqueteid in (${idSurvey.mkString(",")}) and adpp.codeetat = 1"
    // usageJoinConditions is spliced into the ON clause of the left join on agri_prel_usages_previ, so it
    // must start with "and". Filtering there keeps declared points that have no usage row for
    // these surveys. An empty idSurvey matches no survey, so no query is run.
    val usageJoinConditions = s"and apup.enqueteid in (${idSurvey.mkString(",")})"
    // The ids are Ints turned into text with mkString, so the spliced clause can hold only digits,
    // minus signs and commas. For example, Seq(3, 7) gives "where adpp.enqueteid in (3,7) and
    // adpp.codeetat = 1" and "and apup.enqueteid in (3,7)". The survey filter appears both in
    // WHERE, on the declaration, and in the usage join. As a result, a point declared in survey 3
    // can still pick up usages recorded under survey 7 for the same installation and farm.
    if (idSurvey.isEmpty) Seq() else getForecastRequest(conditions, usageJoinConditions)
  }

  /**
   * Matches installations whose UGE or sub-UGE equals idUge, for usages requested in the given
   * year. Each declared point takes the usages of its own survey.
   */
  def getUgeForecast(idUge: Int, year: Int): Seq[ForecastSurvey] = {
    // Filtrer sur l'UGE et la sous-UGE correspondante
    val conditions = s"where (uge1.codeuge=$idUge or uge2.codeuge=$idUge) and apup.anneedemande = $year"
    // Unlike getSurveyForecast, this filters on apup.anneedemande in the WHERE clause. A declared
    // point whose usage left join found no row has a null anneedemande, so it is dropped here
    // instead of being kept with empty usage columns. idUge and year are Ints, so only numeric
    // text reaches the spliced clause. For example, idUge 12 and year Y give "where
    // (uge1.codeuge=12 or uge2.codeuge=12) and apup.anneedemande = Y".
    getForecastRequest(conditions, "and apup.enqueteid = adpp.enqueteid")
  }

  /**
   * conditions must be a complete clause starting with "where", because it is inlined after the
   * last join. usageJoinConditions defaults to empty, which leaves only the anneeencours test in the usage
   * join.
   */
  private def getForecastRequest(conditions: String, usageJoinConditions: String = ""): Seq[ForecastSurvey] =
    // As in the other reads, ForecastSurvey.parser.* consumes every row before the connection is
    // released. The two string arguments are inserted with #$, which pastes raw text into the
    // statement. No bind parameter is created for them, so their content is executed exactly as
    // written.
    database.withConnection { implicit c =>
      // The inner "datas" query has 56 columns. Its GROUP BY lists every ordinal except the
      // string_agg columns 31 to 34 (pump codes, serials and flow rates) and 44 (seasons). The
      // outer query groups on 1 to 56 and adds three reservoir lists as columns 57 to 59. Adding
      // or moving an inner column shifts these ordinals and the positions ForecastSurvey.parser
      // reads, so all of them must change together. avancement uses integer division:
      // derniereetape 3 gives 300 / 5 = 60, labelled "60 %". Both ORDER BY 4 clauses sort on
      // ai.identifiant.
      SQL"""select datas.*,
					   string_agg(apr.capacite::text, ', ')                                                retenues,
					   string_agg(distinct apr.identifiant, ', ')                                             retenuesID,
					   string_agg(distinct art.nom, ', ')                                                     retenuesTypes
				from (select distinct agri_enquetes.libelle                                                                  enquete,
								agri_enquetes.annee                                                                    anneeenquete,
								codification,
								ai.identifiant,
								agri_usages.description,
								agri_cultures.libelle                                                                  culture,
								agri_cultures_familles.libelle                                                         familleCulture,
								surface,
								volumedemandeannuel,
								preleveur.nom                                                                       nomIntervenant,
								preleveur.siret                                                                     siretIntervenant,
								getsandrelabel('INTERVENANTS.TYPE_STRUCTURE', cast(preleveur.typestructure as int)) typeStructure,
								ai.codecommune                                                                         codeCommune,
								communes.nom                                                                           nomCommune,
								ai.localisation,
								parcelle || ' ' || section as                                                          parcelle_Cadastre,
								parcelle,
								section,
								bv.nom                                                                                 bv,
								uge1.identifiant                                                                       idUGE,
								uge1.nom                                                                               nomUGE,
								uge2.identifiant                                                                       idSousUGE,
								uge2.nom                                                                               nomSousUGE,
								aquiferes.libelle                                                                      aquifere,
								getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', agri_prel.typeprelevement)                typePrelevement,
								case
									when agri_prel.typeprelevement = 1 then getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESO',
																			   cast(agri_prel.natureprelevement as int))
									else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
														agri_prel.natureprelevement) end                               naturePrelevement,
								getsandrelabel('USAGES.TYPES_SOLS', cast(apup.typesol as int))                         typeSol,
								getsandrelabel('USAGES.PROFONDEUR_SOLS', cast(apup.profondeursol as int))              profondeurSol,
								nbrotation,
								LEX_ModesIrrigation.libelle                                                            modeIrrigation,
								string_agg(distinct materiels.code, ', ')                                                       codesUP,
								string_agg(distinct materiels.noserie, ', ')                                                    nosSerieUP,
								string_agg(distinct cast(pompes.debitfonctionnement as text), ', ')                             debitsfonctionnement,
								string_agg(distinct cast(pompes.debitmaxi as text), ', ')                                       debitsmaxi,
								getsandrelabel('USAGES.TYPES', cast(apup.sollicitation as int))                        sollication,
								apup.commentaires,
								ai.x,
								ai.y,
								getsandrelabel('PIEZOMETRES.TYPEPROJECTION', cast(ai.typeprojection as int)),
								f_calc_volume_repartition(apup.idusageprevi)                                           repartitionVolume,
								case
									when aepp.codeetat = 1 then 'Utilisé'
									when aepp.codeetat = 2 then 'Non utilisé'
									when aepp.codeetat = 3 then 'Cloturé'
									else 'Statut inconnu' end                                                          statutActuel,
								case
									when adpp.codeetat = 1 then 'Utilisé'
									when adpp.codeetat = 2 then 'A clôturer'
									when adpp.codeetat = 3 then 'Ajourné'
									else 'Statut inconnu' end                                                          statutEnquete,
								getsandrelabel('USAGES.PERIODES', periodes.idperiode :: int)                           periode,
								string_agg(distinct getsandrelabel('USAGES.PERIODES_DETAILS', periodes.idnumeroperiode :: int),
										   ', ')                                                                       saisons,
								apv.volumeattribue,
								apv.volumeautorise,
								ad.commentaires,
								(((ad.derniereetape * 100) / 5) || ' #$pourcent') as                                    avancement,
								apup.idusageprevi,
								rep_legal.nom,
								commune_cp_rep.codepostal,
								commune_rep.nom || ' [' || commune_rep.codecommune || ']',
								rep_legal.adresse,
								rep_legal.complementadresse,
								apo.profondeur,
								ai.codeinstallation
				from agri_declarations_pt_prel adpp
						 left join agri_prel_usages_previ apup
								   on (apup.codeinstallation = adpp.codeinstallation and adpp.codeexploitation = apup.idexploitation and
									   apup.anneeencours is not true #$usageJoinConditions)
						 left join agri_exploitations_points_prelevements aepp
								   on (aepp.codeexploitation = adpp.codeexploitation and aepp.codeinstallation = adpp.codeinstallation)
						 left join agri_prel_usages_previ_periodes periodes on (periodes.idusage = apup.idusageprevi)
						 left join agri_cultures on (apup.idculture = agri_cultures.cid)
						 left join agri_cultures_familles on (agri_cultures_familles.idfamille = agri_cultures.idfamille)
						 left join agri_enquetes on (adpp.enqueteid = agri_enquetes.id)
						 left join agri_declarations ad
								   on (ad.enqueteid = adpp.enqueteid and adpp.codeexploitation = ad.codeexploitation)
						 inner join aep_installations ai on (adpp.codeinstallation = ai.codeinstallation)
						 left join agri_prel_ouvrages apo on (apo.codeinstallation = adpp.codeinstallation)
						 left join agri_usages on (apup.idusage = agri_usages.idusage)
						 left join agri_exploitations on (adpp.codeexploitation = agri_exploitations.codeexploitation)
						 left join agri_prel on (agri_prel.codeInstallation = ai.codeInstallation)
						 left join intervenants preleveur on (agri_exploitations.codegestionnaire = preleveur.codeintervenant)
						 left join communes on (ai.codeCommune = communes.codecommune)
						 left join lien_installations_info_geo
								   on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
						 left join bassins_versants bv on (bv.codebv = agri_prel.codebv)
						 left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
						 left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
						 left join aquiferes on (agri_prel.codenappeaccompagnement = aquiferes.codeaquifere)
						 left join agri_usages_modes_irrigation LEX_ModesIrrigation
								   on (apup.modeirrigation = LEX_ModesIrrigation.id)
						 left join mat_divers_situations as mds
								   on (ai.codeinstallation = mds.codesite and
									   mds.typesite = 7 and
									   (mds.datesituation <
										to_date(concat(agri_enquetes.annee, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR
										mds.datesituation is null) and
									   (mds.datefinsituation >=
										to_date(concat(agri_enquetes.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR
										mds.datefinsituation is null))
						 left join mat_divers materiels on (materiels.id = mds.id)
						 inner join mat_pompes pompes on (pompes.id = materiels.id)
						 left join agri_prel_volumes apv
								   on (apv.codeinstallation = adpp.codeinstallation and adpp.codeexploitation = apv.idexploitation and
									   apv.idenquete = ad.enqueteid and apv.idusageprevi = apup.idusageprevi)
						 left join agri_exploitations_intervenants aei
								   on (aei.codeexploitation = adpp.codeexploitation and aei.typeintervenant = -1)
						 left join contacts rep_legal on (rep_legal.codecontact = coalesce(aei.codecontact, preleveur.representantlegal))
						 left join communes commune_rep on (commune_rep.codecommune = rep_legal.codecommune)
						 left join communes_cp commune_cp_rep on (commune_cp_rep.codecommune = rep_legal.codecommune)
				#$conditions
				group by 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
					35, 36, 37, 38, 39, 40, 41, 42, 43, 48, 49, 50, avancement, apup.idusageprevi, aei.codecontact,
					commune_cp_rep.codepostal, commune_rep.nom, commune_rep.codecommune, rep_legal.adresse, rep_legal.complementadresse,
					preleveur.rue, preleveur.complementadresse, preleveur.codepostal, rep_legal.nom, apo.profondeur, apv.volumeattribue,
				  apv.volumeautorise, ad.commentaires, ai.codeinstallation
				order by 4) datas
						 left join agri_prel_reservoirs apr on (datas.codeinstallation = apr.codeinstallation)
						 left join agri_retenues_types art on (art.id = apr.typereservoir)
				group by 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56, apr.codeinstallation
				order by 4;""".as(ForecastSurvey.parser.*)
    }

  /**
   * Survey data actual use
   *
   * @param idSurvey The survey ID
   * @return Sequence of actual use values matching the survey
   */
  def getActualUseSurveys(idSurvey: Long): Seq[ActualUseSurvey] =
    // The reservoir subquery sums capacity per installation before it is joined. Because of that,
    // the several pump rows of one usage all carry the same total, and max(retenue) in the outer
    // query returns that single sum rather than adding it once per pump. Only usages with
    // anneeencours = true are read. The reported annee is the survey year minus one, matching the
    // pump window, which ends at the start of the survey year. The ownership rule is the same as
    // elsewhere: rows are fully parsed by ActualUseSurvey.parser.* before the connection is
    // released.
    database.withConnection { implicit c =>
      // The inner query yields one distinct row per usage and pump, with the reservoirs of the
      // installation summed. The outer query folds pump codes, serial numbers and flow rates into
      // comma lists, and keeps the reservoir capacity of the usage. Pumps use the same year N-1
      // situation window as the forecast query.
      // Because mat_pompes is inner-joined, usages with no situated pump do not appear. Crop,
      // usage and farm are inner-joined as well, so usages missing any of them are left out.
      SQL"""select enquete, annee, codification, identifiant, usage, culture, familleCulture, surface, nomIntervenant, siret, typeIntervenant, codecommune, nomCommune,
				   lieudit, parcelle_Cadastre, parcelle, section, bv, ugeID, ugeNom, sugeID, sugeNom, aquifere, typePrelevement, naturePrelevement,
				   modeirrigation, string_agg(codeUP, ', ') UPs, string_agg(noSerieUP, ', ') noSerie, string_agg(cast(debitfonctionnement as text), ', ') debitsFonct,
				   string_agg(cast(debitmaxi as text), ', ') debitsMax, sollication, typeSol, profondeurSol, volumereel, commentaire, max(retenue) retenues,
				   string_agg(distinct retenuesID, ', ') retenuesID, string_agg(distinct retenuesTypes, ', ') retenuesTypes, profondeur from
				(select distinct agri_enquetes.libelle enquete,
								 agri_enquetes.annee - 1 annee,
								 codification codification,
								 ai.identifiant identifiant,
								 agri_usages.description usage,
								 agri_cultures.libelle                                           culture,
								 agri_cultures_familles.libelle                                  familleCulture,
								 surface surface,
								 intervenants.nom nomIntervenant,
								 intervenants.siret siret,
								 LEX_type_intervenants.libelle typeIntervenant,
								 ai.codecommune codecommune,
								 communes.nom nomCommune,
								 ai.localisation                                                 lieudit,
								 parcelle || ' ' || section as                                   parcelle_Cadastre,
								 parcelle,
								 section,
								 bv.nom                                                          bv,
								 uge1.identifiant                                                ugeID,
								 uge1.nom                                                        ugeNom,
								 uge2.identifiant                                                sugeID,
								 uge2.nom                                                        sugeNom,
								 aquiferes.libelle                                               aquifere,
								 LEX_TypePrelevement.libelle                                     typePrelevement,
								 case
									 when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
									 else LEX_Nature_ESU.libelle end                             naturePrelevement,
								 LEX_ModesIrrigation.libelle                                     modeirrigation,
								 materiels.code                                                  codeUP,
								 materiels.noserie                                               noSerieUP,
								 pompes.debitfonctionnement                                      debitfonctionnement,
								 pompes.debitmaxi                                                debitmaxi,
								 getsandrelabel('USAGES.TYPES', cast(apup.sollicitation as int)) sollication,
								 getsandrelabel('USAGES.TYPES_SOLS', cast(apup.typesol as int)) typeSol,
								 getsandrelabel('USAGES.PROFONDEUR_SOLS', cast(apup.profondeursol as int)) profondeurSol,
								 apup.volumedemandeannuel                                        volumereel,
								 apup.commentaires                                               commentaire,
								 apr.capacite retenue,
								 apr.identifiant                                             retenuesID,
								 apr.nom                                                     retenuesTypes,
                     			 apo.profondeur
				 from agri_prel_usages_previ apup
						  left join agri_cultures on (apup.idculture = agri_cultures.cid)
						  left join agri_cultures_familles on (agri_cultures_familles.idfamille = agri_cultures.idfamille)
						  inner join agri_enquetes on (apup.enqueteid = agri_enquetes.id)
						  inner join aep_installations ai on (apup.codeinstallation = ai.codeinstallation)
              			  left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
						  inner join agri_usages on (apup.idusage = agri_usages.idusage)
						  inner join agri_exploitations on (apup.idexploitation = agri_exploitations.codeexploitation)
						  left join agri_prel on (agri_prel.codeInstallation = ai.codeInstallation)
						  left join bassins_versants bv on (bv.codebv = agri_prel.codebv)
						  left join intervenants on (agri_exploitations.codegestionnaire = intervenants.codeintervenant)
						  left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
																		   LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
						  left join communes on (ai.codeCommune = communes.codecommune)
						  left join lien_installations_info_geo
									on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
						  left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
						  left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
						  left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
																		 LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
						  left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
																	LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
																	agri_prel.typeprelevement = 1)
						  left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
																	LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
																	agri_prel.typeprelevement = 2)
						  left join aquiferes on (agri_prel.codenappeaccompagnement = aquiferes.codeaquifere)
						  left join agri_usages_modes_irrigation LEX_ModesIrrigation
									on (apup.modeirrigation = LEX_ModesIrrigation.id)
						  left join mat_divers_situations as mds
									on (ai.codeinstallation = mds.codesite and
										mds.typesite = 7 and
										(mds.datesituation < to_date(concat(agri_enquetes.annee, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR mds.datesituation is null) and
										(mds.datefinsituation >= to_date(concat(agri_enquetes.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') OR mds.datefinsituation is null))
						  left join mat_divers materiels on (materiels.id = mds.id)
						  inner join mat_pompes pompes on (pompes.id = materiels.id)
						  left join (select apr.codeinstallation, sum(apr.capacite) capacite, string_agg(distinct apr.identifiant, ', ') identifiant,
											string_agg(distinct art.nom, ', ') nom
									 from agri_prel_reservoirs apr left join agri_retenues_types art on (art.id = apr.typereservoir)
									 group by apr.codeinstallation) apr on (ai.codeinstallation = apr.codeinstallation)
				 where anneeencours = true
				   and agri_enquetes.id = $idSurvey
				 order by 1, 2, 3, 4) as datas group by enquete,annee, codification, identifiant, usage, culture, familleCulture, surface, nomIntervenant, siret, typeIntervenant, codecommune, nomCommune,
					lieudit, parcelle_Cadastre, parcelle, section, bv, ugeID, ugeNom, sugeID, sugeNom, aquifere, typePrelevement, naturePrelevement,
					modeirrigation, sollication, typeSol, profondeurSol, volumereel, commentaire, profondeur;""".as(ActualUseSurvey.parser.*)
    }

  /**
   * Survey data actual consumption
   *
   * @param idSurvey The survey ID
   * @return Sequence of actual consumption values matching the survey
   */
  def getActualConsumptionSurveys(idSurvey: Long): Seq[ActualConsumptionSurvey] =
    // Each returned row is either a metered reading for a counter or an estimated volume for a
    // pump, and both kinds come from the single query below. UNION, unlike UNION ALL, removes rows
    // that are identical in all 29 columns. Sorting on the first six columns puts the rows of a
    // survey, codification and point next to each other.
    database.withConnection { implicit c =>
      // In the metered branch, a pump situation (typesite 7) must overlap the previous year at the
      // declared point. A counter situation (typesite 8) must then sit on that pump situation's
      // id. The counter also needs at least one mat_chroniques row between 1 January of the
      // previous year and 1 January of the survey year. Index text joins the first and last index,
      // for example 1200 and 1850 giving "Index :1200/1850"; PostgreSQL makes it null if either
      // index is null. The estimation branch also yields 29 columns, so a new column needs the
      // same position in both branches. Output column names come from the first branch.
      SQL"""select agri_enquetes.libelle,
				   agri_enquetes.annee,
				   codification,
				   situ_pompes.libellesite             point,
				   situ_compteurs.libellesite          pompe,
				   mat_divers.code                     compteur,
				   'Index :'
					   || f_calc_premier_index(mat_divers.id, to_date(concat(agri_enquetes.annee - 1, '-01-01 00:00:00'),
																				  'YYYY-MM-DD HH24:mi:ss')) || '/'
					   || f_calc_dernier_index(mat_divers.id,
											   to_date(concat(agri_enquetes.annee - 1, '-12-31 23:59:59'), 'YYYY-MM-DD HH24:mi:ss'))
											   indexorvolume,
				   to_date(concat(agri_enquetes.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss'),
				   to_date(concat(agri_enquetes.annee - 1, '-12-31 23:59:59'), 'YYYY-MM-DD HH24:mi:ss'),
				   f_calc_volume_reel(mat_divers.id, coefflecture,
									  to_date(concat(agri_enquetes.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss'),
									  to_date(concat(agri_enquetes.annee - 1, '-12-31 23:59:59'), 'YYYY-MM-DD HH24:mi:ss')),
				   coefflecture,
				   intervenants.nom,
				   intervenants.siret,
				   LEX_type_intervenants.libelle,
				   ai.codecommune,
				   communes.nom,
				   parcelle || ' ' || section as       parcelle_Cadastre,
				   parcelle,
				   section,
				   bv.nom                              bv,
				   uge1.identifiant                    ugeID,
				   uge1.nom                            ugeNom,
				   uge2.identifiant                    sugeID,
				   uge2.nom                            sugeNom,
				   LEX_TypePrelevement.libelle         typePrelevement,
				   case
					   when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
					   else LEX_Nature_ESU.libelle end naturePrelevement,
				   aremPump.repartition || ' #$pourcent' repPump,
				   aremCounter.repartition || ' #$pourcent' repCounter,
				   apo.profondeur
			from agri_enquetes
					 inner join agri_declarations_pt_prel on (agri_enquetes.id = agri_declarations_pt_prel.enqueteid)
					 inner join agri_exploitations
								on (agri_declarations_pt_prel.codeexploitation = agri_exploitations.codeexploitation)
					 inner join mat_divers_situations as situ_pompes
								on (agri_declarations_pt_prel.codeinstallation = situ_pompes.codesite and
									situ_pompes.typesite = 7 and (situ_pompes.datesituation <
																  to_date(concat(agri_enquetes.annee, '-01-01 00:00:00'),
																		  'YYYY-MM-DD HH24:mi:ss') or
																  situ_pompes.datesituation is null) and
									(situ_pompes.datefinsituation >=
									 to_date(concat(agri_enquetes.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') or
									 situ_pompes.datefinsituation is null))
					 inner join mat_divers_situations as situ_compteurs
								on (situ_pompes.id = situ_compteurs.codesite and situ_compteurs.typesite = 8 and
									(situ_compteurs.datesituation <
									 to_date(concat(agri_enquetes.annee, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') or
									 situ_compteurs.datesituation is null) and (situ_compteurs.datefinsituation >= to_date(
																						concat(agri_enquetes.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss') or
																				situ_compteurs.datefinsituation is null))
					 inner join agri_prel on (agri_prel.codeInstallation = agri_declarations_pt_prel.codeInstallation)
					 left join agri_repartition_exploitation_materiel aremPump on (situ_pompes.codesite = aremPump.idelement1 and situ_pompes.id = aremPump.idelement2 and aremPump.typelien = 1)
					 left join agri_repartition_exploitation_materiel aremCounter on (situ_compteurs.codesite = aremCounter.idelement1 and situ_compteurs.id = aremCounter.idelement2 and aremCounter.typelien = 2)
					 inner join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
					 left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
					 inner join mat_divers on (situ_compteurs.id = mat_divers.id)
					 inner join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
					 left join intervenants on (agri_exploitations.codegestionnaire = intervenants.codeintervenant)
					 left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
																	  LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
					 left join communes on (ai.codeCommune = communes.codecommune)
					 left join lien_installations_info_geo
							   on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
					 left join agri_prel instbv on (ai.codeinstallation = instbv.codeinstallation)
					 left join bassins_versants bv on (bv.codebv = instbv.codebv)
					 left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
					 left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
					 left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
																	LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
					 left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
															   LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
															   agri_prel.typeprelevement = 1)
					 left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
															   LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
															   agri_prel.typeprelevement = 2)
			where agri_enquetes.id = $idSurvey
			  and exists(select idmateriel
						 from mat_chroniques
						 where idmateriel = mat_divers.id
						   and dateMesure >= to_date(concat((agri_enquetes.annee - 1), '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
						   and datemesure <= to_date(concat(agri_enquetes.annee, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
						 limit 1)
			union
			(select agri_enquetes.libelle,
				    agri_enquetes.annee,
					codification,
					situ_pompes.libellesite             point,
					mat_divers.code                     pompe,
					null,
					'Estimation'                        indexorvolume,
					datemesure,
					mc.datefin,
					round(mesure),
					null,
					intervenants.nom,
					intervenants.siret,
					LEX_type_intervenants.libelle,
					ai.codecommune,
					communes.nom,
					parcelle || ' ' || section as       parcelle_Cadastre,
					parcelle,
					section,
					bv.nom                              bv,
					uge1.identifiant                    ugeID,
					uge1.nom                            ugeNom,
					uge2.identifiant                    sugeID,
					uge2.nom                            sugeNom,
					LEX_TypePrelevement.libelle         typePrelevement,
					case
						when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
						else LEX_Nature_ESU.libelle end naturePrelevement,
					aremPump.repartition || ' #$pourcent' repPump,
				null repCounter,
				apo.profondeur
			 from mat_chroniques mc
					inner join mat_divers on (mc.idmateriel = mat_divers.id)
					left join mat_divers_situations as situ_pompes
							on (mc.idmateriel = situ_pompes.id and situ_pompes.typesite = 7)
					inner join agri_declarations_pt_prel on (situ_pompes.codesite = agri_declarations_pt_prel.codeinstallation)
					inner join agri_enquetes on (agri_declarations_pt_prel.enqueteid = agri_enquetes.id)
					inner join agri_exploitations
							 on (agri_declarations_pt_prel.codeexploitation = agri_exploitations.codeexploitation)
					left join agri_prel on (agri_prel.codeInstallation = agri_declarations_pt_prel.codeInstallation)
				left join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
				left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
					left join intervenants on (agri_exploitations.codegestionnaire = intervenants.codeintervenant)
					left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
																	   LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
				left join communes on (ai.codeCommune = communes.codecommune)
				left join lien_installations_info_geo on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
				left join agri_prel instbv on (ai.codeinstallation = instbv.codeinstallation)
				left join agri_repartition_exploitation_materiel aremPump on (situ_pompes.codesite = aremPump.idelement1 and situ_pompes.id = aremPump.idelement2 and aremPump.typelien = 1)
				left join bassins_versants bv on (bv.codebv = instbv.codebv)
				left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
				left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
					left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
																	 LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
					left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
																LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
																agri_prel.typeprelevement = 1)
					left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
																LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
																agri_prel.typeprelevement = 2)
			 where agri_enquetes.id = $idSurvey
			   and (mc.datemesure is null OR
					(mc.datemesure >= to_date(concat(agri_enquetes.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
						AND mc.datemesure <= to_date(concat(agri_enquetes.annee - 1, '-12-31 23:59:59'), 'YYYY-MM-DD HH24:mi:ss'))))
			order by 1, 2, 3, 4, 5, 6;""".as(ActualConsumptionSurvey.parser.*)
    }

  /**
   * Recalculer les données d'une enquête spécifiée
   *
   * @param idSurvey
   *                 L'ID de l'enquête à recalculer
   * @return Le nombre de lignes modifiées
   */
  val pourcent = "%"
  /**
   * Recomputes volumedemandeannuel with f_calculebesoin only for rows of this survey with usage id
   * 7 and a crop set. Rows are skipped when volumeajuste is true, so manually adjusted volumes are
   * kept. Rows are also skipped when anneeencours is true. IS NOT TRUE also matches null, so a row
   * with a null volumeajuste or anneeencours is recalculated. The return value is the number of
   * updated rows, and 0 means nothing matched.
   */
  def recalculateVolumesSurvey(idSurvey: Long): Int =
    // All columns passed to the function come from the row being updated, so each usage is
    // recomputed from its own crop, surface, irrigation mode, soil, rotation count, solicitation
    // and request year.
    database.withConnection { implicit c =>
      // The correlated subquery passes the installation's sub-UGE and falls back to its UGE when
      // the sub-UGE is null, so the finer area is used whenever it exists. If the installation row
      // is missing, the subquery yields null and that null reaches f_calculebesoin.
      SQL"""update agri_prel_usages_previ apup set volumedemandeannuel =
					   f_calculebesoin(apup.idculture, apup.surface, (select coalesce(ai.codesousuge, ai.codeuge)
																		  from aep_installations ai
																		  where ai.codeinstallation = apup.codeinstallation),
									   apup.modeirrigation, apup.typesol, apup.profondeursol,
									   apup.nbrotation, apup.sollicitation, apup.anneedemande)
				where apup.idusage = 7
				  and apup.idculture is not null
				  and apup.volumeajuste is not true
				  and apup.anneeencours is not true
				  and apup.enqueteid = $idSurvey;""".executeUpdate()
    }

  /**
   * Valider l'enquête spécifiée, et remplir les autorisations à partir des volumes attribués
   *
   * @param idSurvey
   *                 L'ID de l'enquête à valider
   */
  def validateAuthorizedVolumesSurvey(idSurvey: Long, user: String, date: Option[DateTime] = None): Int =
    // Copies each attributed volume and low-water attributed volume into its authorized
    // counterpart for every agri_prel_volumes row of the survey. It stamps each row with the given
    // login and date and returns the number of rows updated. A survey with no volume rows returns
    // 0. Calling it again overwrites any earlier authorization with the current attributed values
    // and the new login and date.
    database.withConnection { implicit c =>
      // When date is None, the timestamp is taken with new DateTime() at call time in the JVM's
      // default zone. The Joda value is converted to java.util.Date so that Anorm can bind it.
      // user and the date are bound as parameters, not spliced into the text.
      SQL"""update agri_prel_volumes set volumeautorise = volumeattribue,
                             volumeautorisetiage = volumeattribueetiage,
							 loginautorisation = $user,
							 dateautorisation = ${date.getOrElse(new DateTime()).toDate}
					where idenquete = $idSurvey;""".executeUpdate()
    }

  /**
   * Removes every row tied to the survey, then the survey itself. It returns the sum of the row
   * counts of all 15 delete statements, an Int inferred from the additions. A survey id that
   * matches nothing returns 0.
   */
  def deleteSurvey(idSurvey: Long) =
    // All 15 statements run on this one borrowed connection. If any of them throws, the statements
    // after it are not run and the exception leaves the method. The deletes that already ran stay
    // as the connection's commit mode leaves them.
    database.withConnection { implicit c =>
      // Scala evaluates + from left to right, so the deletes run in the written order. Usage
      // periods go before usages, declaration tables go before agri_declarations, and
      // agri_enquetes is deleted last, once the rows that reference the survey id are already
      // gone. agri_prel_volumes is the only table keyed by idenquete, and agri_enquetes is matched
      // on its own id.
      SQL"delete from agri_declarations_reservoirs_periodes_maj where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_declarations_reservoirs_maj where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_declarations_pt_prel where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_declarations_pompes_maj where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_declarations_ouvrages_maj where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_declarations_mat_maj where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_declarations_intervenants_roles_maj where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_declarations_intervenants_maj where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_declarations_intervenants_installations_maj where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_declarations_comptages_maj where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_prel_usages_previ_periodes where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_prel_usages_previ where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_declarations where enqueteid = $idSurvey".executeUpdate() +
      SQL"delete from agri_prel_volumes where idenquete = $idSurvey".executeUpdate() +
      SQL"delete from agri_enquetes where id = $idSurvey".executeUpdate()
    }
}
