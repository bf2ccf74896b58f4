/*
 * Runs the agricultural exploitation, survey and metering export queries against a Play Database
 * through Anorm and turns each result row into a Seq[ExportedData]. Every method follows the same
 * path: open a connection with database.withConnection, run one SQL interpolation, read all rows
 * into a list with the parser of a domain companion object, then convert each row with
 * toExportData after the block has closed. Apart from the injected database and surveyDao, the
 * only shared state is the immutable pourcent suffix. The methods do not call each other, so no
 * call order is needed. Only getContactsSurvey consults surveyDao first, to get the survey year
 * that its date bounds need.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.AgriDao
import domain.agence.ExportAgencySurvey
import domain.output._
import domain._
import fr.belrabex.daeau.agri_mobile.survey.itf.SurveyDao
import fr.belrabex.daeau.export.ExportedData
import org.joda.time.DateTime
import play.api.db.Database

/**
 * Both constructor parameters are implicit, so database is also in implicit scope in the class
 * body. surveyDao is used only by getContactsSurvey.
 */
class AnormAgriDao @Inject()(implicit database: Database,
                             surveyDao: SurveyDao) extends AgriDao {

  /**
   * This text reaches SQL only through #$ inside quoted literals: '#$pourcent' becomes ' %', so a
   * declaration at step 3 prints "75 %". Anorm's $ form sends a bind parameter instead, and a
   * placeholder written inside quotes is not substituted. Several methods declare a local value
   * with the same name that shadows this one, so check which value a query sees before changing
   * it.
   */
  val pourcent = " %"

  /**
   * The method returns one row per computed service variable of the requested exploitations, read
   * at exactly calculationDate.
   */
  override def getExploitationsServices(params : domain.ServicesParameter) : Seq[Seq[ExportedData]] = {
    // .as(parser.*) reads every row into a list inside this block, so the result survives the
    // connection being released when the block ends.
    val data = database.withConnection { implicit c =>
      import params._
      // numerocommande joins the order-number parameter, the manager's codification of the given
      // type and the exploitation code with '_'. For example "CMD", "G1" and "E7" give
      // "CMD_G1_E7". PostgreSQL's concat treats null as empty, so a missing parameter or
      // codification still yields a string such as "_G1_E7". The three parametres rows are left
      // joined, so a missing row gives null in its column instead of dropping the exploitation.
      // titrecommande is orderTitle, a space and the quote year, both sent as bind parameters: "T"
      // and 2024 give "T 2024". dateCalcul is compared for equality, so only variables computed at
      // exactly calculationDate are exported. ids expands into one bind parameter per element.
      SQL"""
                select
                    concat(param3.valeur, '_', ic.codification, '_', ae.codification) AS numerocommande,
                    ic.codification,
                    concat($orderTitle, ' ',  ${quoteDate.getYear}) titrecommande,
                    acs.datedebut,
                    acs.codeproduit,
                    aecv.quantite,
                    param.valeur login,
                    param2.valeur chambreAgri
                    from agri_exploitations ae
                        inner join agri_exploitations_compta aec on (ae.codeexploitation = aec.codeexploitation)
                        inner join agri_exploitations_compta_variables aecv on (ae.codeexploitation = aecv.codeexploitation and aec.idService = aecv.idService)
                        inner join agri_compta_services acs on (aec.idservice = acs.idservice)
                        left join intervenants_codifications ic on (ic.typecodification = $codification and ae.codegestionnaire = ic.codeintervenant)
                        left join parametres param on (param.module = 'SIEAU' and param.identifiant = 'loginOCTAGRI')
                        left join parametres param2 on (param2.module = 'SIEAU' and param2.identifiant = 'chambreAgri')
                        left join parametres param3 on (param3.module = 'SIEAU' and param3.identifiant = 'numeroCommande')
                    where aecv.dateCalcul = ${calculationDate.toDate} and ae.codeExploitation in ($ids)
                """.as(ExportServiceData.parser.*)
    }

    // Each row is converted with the quote date, not the calculation date used to filter the rows.
    data.map(_.toExportData(params.quoteDate))
  }

  /**
   * The method returns one row per contact of the given exploitations for one survey, ordered by
   * exploitation code and then contact code.
   */
  override def getContactsSurvey(idSurvey: Long, idsExploitations: Seq[Int], login : String): Seq[Seq[ExportedData]] = {
    // The survey lookup sits inside the block, so the connection is already open while it runs. If
    // a .get fails, control leaves the block by exception and withConnection still releases the
    // connection. No local pourcent is declared in this method, so every avancement column here
    // uses the class-level " %". The fifth union branch selects aei.codecontact in third place,
    // but a union takes its column names from its first branch, so the outer order by reaches that
    // contact code as codeintervenant. The outer left join on enquete.id = idSurvey has no link to
    // allDatas, so every row gets the same survey label and year, or nulls when no survey has that
    // id.
    val data = database.withConnection { implicit c =>
      // Both .get calls throw NoSuchElementException, failing the whole export before the query
      // runs, when getSurvey finds no survey for this id and login or the survey has no year.
      val survey = surveyDao.getSurvey(idSurvey, login).get

      // The query unions five sets of contacts for the survey. The first is sampler contacts
      // rewritten in the declaration (typecontact 1). The second is the manager from intervenants,
      // for exploitations whose manager was not rewritten. The third and fourth are role updates
      // not marked 'd', keyed on a real code or on a temporary code (codetemp), each looked up in
      // the typecontact 2 updates. The fifth is the exploitation's existing contacts, unless the
      // survey marks them deleted. union drops rows that are identical across branches. Progress
      // is derniereetape × 100 / 4, with a missing declaration counted as step 0: step 3 gives 75,
      // shown as "75 %". The survey year is spliced as text into the date literals of the fifth
      // branch. A contact is kept when its link started by 31 December of the survey year and had
      // not ended before 1 January of the previous year; for 2024 that is 2023-01-01 to 2024-12-31
      // 23:59:59.
      SQL"""select enquete.libelle enquete,
                               enquete.annee,
                               *
                    from (select ae.codeexploitation as codeexploitation,
                                 ae.codification,
                                 adim.codeintervenant,
                                 'Préleveur' as typeContact,
                                 adim.nom,
                                 adim.codecommune,
                                 adim.codepostal,
                                 city.nom as commune,
                                 adim.rue,
                                 adim.complementadresse,
                                 adim.email,
                                 adim.telephone,
                                 adim.telephone2,
                                 adim.portable,
                                 adim.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_declarations_intervenants_maj adim
                                   left join agri_exploitations ae on (adim.codeintervenant = ae.codegestionnaire)
                                   left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = ${idSurvey})
                                   left join communes city on (adim.codecommune = city.codecommune)
                          where ae.codeexploitation in ($idsExploitations)
                            and adim.codeintervenant is not null
                            and adim.typecontact = 1
                            and adim.enqueteid = ${idSurvey}
                          union
                          select ae.codeexploitation as codeexploitation,
                              ae.codification,
                              i.codeintervenant,
                              'Préleveur' as typeContact,
                              i.nom,
                              i.codecommune,
                              i.codepostal,
                              city.nom as commune,
                              i.rue,
                              i.complementadresse,
                              i.email,
                              i.telephone,
                              i.telephone2,
                              i.portable,
                              i.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_exploitations ae
                              left join intervenants i on (i.codeintervenant = ae.codegestionnaire)
                              left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                              left join communes city on (i.codecommune = city.codecommune)
                          where ae.codeexploitation in ($idsExploitations)
                            and i.codeintervenant not in (select adim.codeintervenant
                              from agri_declarations_intervenants_maj adim
                              where adim.enqueteid = $idSurvey and adim.typecontact=1 and adim.codeintervenant is not null)
                          union
                          select adirm.codeexploitation as codeexploitation,
                              ae.codification,
                              adirm.codeintervenant,
                              case when adirm.typeintervenant = -1 then 'Représentant légal' else LEX_type.libelle end as typeContact,
                              adim.nom,
                              adim.codecommune,
                              adim.codepostal,
                              city.nom as commune,
                              adim.rue,
                              adim.complementadresse,
                              adim.email,
                              adim.telephone,
                              adim.telephone2,
                              adim.portable,
                              adim.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_declarations_intervenants_roles_maj adirm
                              left join agri_exploitations ae on (adirm.codeexploitation = ae.codeexploitation)
                              left join agri_declarations_intervenants_maj adim
                              on (adirm.codeintervenant = adim.codeintervenant and adim.typecontact = 2 and
                              adim.enqueteid = $idSurvey)
                              left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                              left join communes city on (adim.codecommune = city.codecommune)
                              left join codes_sandre LEX_type
                              on (adirm.typeintervenant = LEX_type.code and LEX_type.champ = 'EXPLOITATIONS.TYPEINTERVENANT')
                          where adirm.mode <> 'd'
                            and adirm.typeintervenant = 2
                            and adirm.codetemp is not true
                            and adirm.enqueteid = $idSurvey
                            and adirm.codeexploitation in ($idsExploitations)
                          union
                          select adirm.codeexploitation as codeexploitation,
                              ae.codification,
                              adirm.codeintervenant,
                              case when adirm.typeintervenant = -1 then 'Représentant légal' else LEX_type.libelle end as typeContact,
                              adim.nom,
                              adim.codecommune,
                              adim.codepostal,
                              city.nom as commune,
                              adim.rue,
                              adim.complementadresse,
                              adim.email,
                              adim.telephone,
                              adim.telephone2,
                              adim.portable,
                              adim.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_declarations_intervenants_roles_maj adirm
                              left join agri_exploitations ae on (adirm.codeexploitation = ae.codeexploitation)
                              left join agri_declarations_intervenants_maj adim
                              on (adirm.codeintervenant = adim.codetemp and adim.typecontact = 2 and
                              adim.enqueteid = $idSurvey)
                              left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                              left join communes city on (adim.codecommune = city.codecommune)
                              left join codes_sandre LEX_type
                              on (adirm.typeintervenant = LEX_type.code and LEX_type.champ = 'EXPLOITATIONS.TYPEINTERVENANT')
                          where adirm.mode <> 'd'
                            and adirm.typeintervenant = 2
                            and adirm.codetemp is true
                            and adirm.enqueteid = $idSurvey
                            and adirm.codeexploitation in ($idsExploitations)
                          union
                          select aei.codeexploitation as codeexploitation,
                              ae.codification,
                              aei.codecontact,
                              case when aei.typeintervenant = -1 then 'Représentant légal' else LEX_type.libelle end as typeContact,
                              c.nom,
                              c.codecommune,
                              c.codepostal,
                              city.nom as commune,
                              c.adresse,
                              c.complementadresse,
                              c.email,
                              c.telephone,
                              c.telephone2,
                              c.telportable,
                              c.fax,
                                 ((coalesce(ad.derniereetape, 0) * 100) / 4 || '#$pourcent') avancement
                          from agri_exploitations_intervenants aei
                              left join agri_exploitations ae on (aei.codeexploitation = ae.codeexploitation)
                              left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                              left join contacts c
                              on (aei.codecontact = c.codecontact)
                              left join communes city on (city.codecommune = c.codecommune)
                              left join codes_sandre LEX_type
                              on (aei.typeintervenant = LEX_type.code and LEX_type.champ = 'EXPLOITATIONS.TYPEINTERVENANT')
                          where (aei.datedebut is null or aei.datedebut <= '31/12/#${survey.year.get} 23:59:59')
                            and (aei.datefin is null or aei.datefin >= '01/01/#${survey.year.get - 1}')
                            and aei.codecontact not in (select adirm.codeintervenant
                              from agri_declarations_intervenants_roles_maj adirm
                              where adirm.enqueteid = $idSurvey
                            and adirm.mode = 'd')
                            and aei.codeexploitation in ($idsExploitations)) allDatas
                        left join agri_enquetes enquete on (enquete.id = $idSurvey)
                    order by allDatas.codification, allDatas.codeintervenant;""".as(ExportContactsSurveyData.parser.*)
    }

    // Each parsed row becomes one Seq[ExportedData], kept in the order the SQL sorted them.
    data.map(_.toExportData())
  }

  /**
   * The method returns the counted and estimated consumption of each point for one survey. It
   * covers only declarations past step 1.
   */
  override def getExportSurveyConso(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // No local pourcent exists in this method, so the class-level " %" is appended to both
    // repartition shares, giving text such as "50 %". The first union branch lists meters hung
    // under pumps, labelled 'Compté', and computes each meter's volume with f_calc_volume_reel
    // from 1 January to 31 December of survey year − 1. The second branch lists pumps that carry
    // readings themselves, labelled 'Estimé', and sums their rounded readings. Its meter columns
    // are typed nulls so that the column types match the first branch. count(*) over (partition by
    // ...) runs after the group by, so it counts grouped rows that share a pump or meter: one pump
    // serving two exploitations gives 2.
    val data = database.withConnection { implicit c =>

      // Progress is derniereetape × 100 / 4 in integer arithmetic: step 1 gives 25, step 2 gives
      // 50 and step 3 gives 75. The outer filter keeps progress above 40, which means step 2 and
      // up. The countPoint subquery needs progress above 50, which means step 3 and up, so a point
      // reached only by step-2 exploitations gets no countPoint, and coalesce turns that into 1.
      // Readings count from 1 July of survey year − 2 to 31 March of the survey year, and undated
      // readings count as well. The scalar subqueries on agri_declarations raise an error if one
      // exploitation has two declarations for the survey. The positional group by skips columns 6
      // and 9 in the first branch and 6 and 13 in the second, because those columns are window
      // counts or sums.
      SQL"""select * from ((select nomEnquete,
                                  codExploitation,
                                  point,
                                  countPoint                            occurencePoint,
                                  pompe,
                                  count(*) over (partition by pompe)    occurencePompe,
                                  repartitionPompe::text || '#$pourcent',
                                  compteur,
                                  count(*) over (partition by compteur) occurenceCompteur,
                                  repartitionCompteur::text || '#$pourcent',
                                  estimateOrCount,
                                  annee,
                                  mesure,
                                  coefflecture,
                                  nomInt,
                                  siretInt,
                                  typeInt,
                                  insee,
                                  commune,
                                  parcelle_Cadastre,
                                  parcelle,
                                  section,
                                  bv,
                                  idUGE,
                                  nomUGE,
                                  idSUGE,
                                  nomSUGE,
                                  typePrelevement,
                                  naturePrelevement,
                                  case
                                      when (select count(*)
                                            from agri_declarations
                                            where codeexploitation = idexploitation
                                              and enqueteid = $idSurvey) > 0 then 'OUI'
                                      else 'NON' end                    present,
                                  case
                                      when (select count(*)
                                            from agri_declarations
                                            where codeexploitation = idexploitation
                                              and enqueteid = $idSurvey) > 0
                                          then (select ((coalesce(derniereetape, 0) * 100) / 4)
                                                from agri_declarations
                                                where codeexploitation = idexploitation
                                                  and enqueteid = $idSurvey)
                                      else null end                     avancement,
                                  profondeur,
								  perimetre_modernise, prescriptions_particulieres
                           from (select distinct agri_enquetes.libelle                  nomEnquete,
                                                 ae.codification                        codExploitation,
                                                 situ_pompes.libellesite                point,
                                                 situ_compteurs.libellesite             pompe,
                                                 aremPompe.repartition                  repartitionPompe,
                                                 mat_divers.code                        compteur,
                                                 aremCompteur.repartition               repartitionCompteur,
                                                 'Compté'                               estimateOrCount,
                                                 agri_enquetes.annee - 1                annee,
                                                 f_calc_volume_reel(
                                                         mat_divers.id,
                                                         coefflecture,
                                                         to_date(concat(agri_enquetes.annee - 1, '-01-01 00:00:00'),
                                                                 'YYYY-MM-DD HH24:mi:ss'),
                                                         to_date(concat(agri_enquetes.annee - 1, '-12-31 23:59:59'),
                                                                 'YYYY-MM-DD HH24:mi:ss')
                                                     ) :: real                          mesure,
                                                 coefflecture :: real                   coefflecture,
                                                 intervenants.nom                       nomInt,
                                                 intervenants.siret                     siretInt,
                                                 LEX_type_intervenants.libelle          typeInt,
                                                 ai.codecommune                         insee,
                                                 communes.nom                           commune,
                                                 parcelle || ' ' || section as          parcelle_Cadastre,
                                                 parcelle,
                                                 section,
                                                 bv.nom                                 bv,
                                                 uge1.identifiant                       idUGE,
                                                 uge1.nom                               nomUGE,
                                                 uge2.identifiant                       idSUGE,
                                                 uge2.nom                               nomSUGE,
                                                 LEX_TypePrelevement.libelle            typePrelevement,
                                                 case
                                                     when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                                                     else LEX_Nature_ESU.libelle end    naturePrelevement,
                                                 coalesce(occurencepoint.countPoint, 1) countPoint,
                                                 ae.codeexploitation                    idexploitation,
                                                 apo.profondeur,
                                                 apo.perimetre_modernise,
												 apo.prescriptions_particulieres
                                 from mat_chroniques mc
                                          inner join mat_divers on (mc.idmateriel = mat_divers.id)
                                          left join mat_divers_situations as situ_compteurs
                                                    on (mc.idmateriel = situ_compteurs.id and situ_compteurs.typesite = 8)
                                          left join mat_divers_situations as situ_pompes
                                                    on (situ_compteurs.codesite = situ_pompes.id and situ_pompes.typesite = 7)
                                          inner join agri_declarations_pt_prel adpp on (situ_pompes.codesite = adpp.codeinstallation)
                                          inner join agri_enquetes on (adpp.enqueteid = agri_enquetes.id)
                                          inner join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
                                          inner join agri_exploitations ae
                                                     on (adpp.codeexploitation = ae.codeexploitation)
                                          left join agri_prel on (agri_prel.codeInstallation = adpp.codeInstallation)
                                          left join agri_declarations_mat_maj admm on (adpp.codeinstallation = admm.codeinstallationrattachement)
                                          left join agri_repartition_exploitation_materiel aremPompe
                                              on (aremPompe.codeexploitation = ae.codeexploitation and aremPompe.typelien = 1 and aremPompe.idelement1 = situ_pompes.codesite and aremPompe.idelement2 = situ_pompes.id)
                                          left join agri_repartition_exploitation_materiel aremCompteur
                                              on (aremCompteur.codeexploitation = ae.codeexploitation and aremCompteur.typelien = 2 and aremCompteur.idelement1 = situ_compteurs.codesite and aremCompteur.idelement2 = situ_compteurs.id)
                                          left join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                                          left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                                          left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                                          left join codes_sandre LEX_type_intervenants
                                                    on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                        LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                                          left join communes on (ai.codeCommune = communes.codecommune)
                                          left join lien_installations_info_geo
                                                    on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                                          left join bassins_versants bv on (agri_prel.codebv = bv.codebv)
                                          left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                                          left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                                          left join codes_sandre LEX_TypePrelevement
                                                    on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                        LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                                          left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                                    LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                                    agri_prel.typeprelevement = 1)
                                          left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                                    LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                                    agri_prel.typeprelevement = 2)
                                          left join (select situ_pompes.libellesite             point,
                                                            count(distinct ae.codeexploitation) countPoint
                                                     from mat_chroniques mc
                                                              inner join mat_divers on (mc.idmateriel = mat_divers.id)
                                                              left join mat_divers_situations as situ_compteurs
                                                                         on (mc.idmateriel = situ_compteurs.id and situ_compteurs.typesite = 8)
                                                              left join mat_divers_situations as situ_pompes
                                                                         on (situ_compteurs.codesite = situ_pompes.id and situ_pompes.typesite = 7)
                                                              inner join agri_declarations_pt_prel adpp
                                                                         on (situ_pompes.codesite = adpp.codeinstallation)
                                                              inner join agri_exploitations ae
                                                                         on (adpp.codeexploitation = ae.codeexploitation)
                                                              inner join agri_enquetes on (adpp.enqueteid = agri_enquetes.id and agri_enquetes.id = $idSurvey)
                                                              inner join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                                                     where ((coalesce(derniereetape, 0) * 100) / 4) > 50
                                                     group by point) occurencepoint on (occurencepoint.point = situ_pompes.libellesite)
                                 where agri_enquetes.id = $idSurvey
                                   and (select count(*)
                                        from agri_declarations
                                        where codeexploitation = ae.codeexploitation
                                          and enqueteid = $idSurvey) > 0
                                   and (select ((coalesce(derniereetape, 0) * 100) / 4)
                                        from agri_declarations
                                        where codeexploitation = ae.codeexploitation
                                          and enqueteid = $idSurvey) > 40
                                   and (mc.datemesure is null OR
                                        (mc.datemesure >=
                                         to_date(concat(agri_enquetes.annee - 2, '-07-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
                                            AND mc.datemesure <= to_date(concat(agri_enquetes.annee, '-03-31 23:59:59'),
                                                                         'YYYY-MM-DD HH24:mi:ss')))) as allDatas
                           group by 1, 2, 3, 4, 5, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, idexploitation, profondeur, perimetre_modernise, prescriptions_particulieres
                           order by 3)
                          union
                          (select distinct agri_enquetes.libelle                        nomEnquete,
                                           ae.codification                              codExploitation,
                                           situ_pompes.libellesite                      point,
                                           coalesce(occurencepoint.countPoint, 1)       occurencePoint,
                                           mat_divers.code                              pompe,
                                           count(*) over (partition by mat_divers.code) occurencePompe,
                                           arem.repartition || '#$pourcent'             repartitionPompe,
                                           null :: text                                 compteur,
                                           null :: bigint                               occurenceCompteur,
                                           null :: text                                 repartitionCompteur,
                                           'Estimé'                                     estimateOrCount,
                                           agri_enquetes.annee - 1                      annee,
                                           sum(round(mesure)) :: real                   mesure,
                                           null :: real                                 coefflecture,
                                           intervenants.nom                             nomInt,
                                           intervenants.siret                           siretInt,
                                           LEX_type_intervenants.libelle                typeInt,
                                           ai.codecommune                               insee,
                                           communes.nom                                 commune,
                                           parcelle || ' ' || section as                parcelle_Cadastre,
                                           parcelle,
                                           section,
                                           bv.nom                                       bv,
                                           uge1.identifiant                             idUGE,
                                           uge1.nom                                     nomUGE,
                                           uge2.identifiant                             idSUGE,
                                           uge2.nom                                     nomSUGE,
                                           LEX_TypePrelevement.libelle                  typePrelevement,
                                           case
                                               when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                                               else LEX_Nature_ESU.libelle end          naturePrelevement,
                                           case
                                               when (select count(*)
                                                     from agri_declarations
                                                     where codeexploitation = ae.codeexploitation
                                                       and enqueteid = $idSurvey) > 0 then 'OUI'
                                               else 'NON' end                           present,
                                           case
                                               when (select count(*)
                                                     from agri_declarations
                                                     where codeexploitation = ae.codeexploitation
                                                       and enqueteid = $idSurvey) > 0
                                                   then (select ((coalesce(derniereetape, 0) * 100) / 4)
                                                         from agri_declarations
                                                         where codeexploitation = ae.codeexploitation
                                                           and enqueteid = $idSurvey)
                                               else null end                            avancement,
                                           apo.profondeur,
										   apo.perimetre_modernise,
			                               apo.prescriptions_particulieres
                           from mat_chroniques mc
                                    inner join mat_divers on (mc.idmateriel = mat_divers.id)
                                    left join mat_divers_situations as situ_pompes
                                              on (mc.idmateriel = situ_pompes.id and situ_pompes.typesite = 7)
                                    inner join agri_declarations_pt_prel adpp on (situ_pompes.codesite = adpp.codeinstallation)
                                    inner join agri_enquetes on (adpp.enqueteid = agri_enquetes.id)
                                    inner join agri_exploitations ae
                                               on (adpp.codeexploitation = ae.codeexploitation)
                                    left join agri_prel on (agri_prel.codeInstallation = adpp.codeInstallation)
                                    left join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                                    left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                                    left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                                    left join agri_repartition_exploitation_materiel arem on (arem.codeexploitation = ae.codeexploitation and arem.typelien = 1 and arem.idelement1 = situ_pompes.codesite and arem.idelement2 = situ_pompes.id)
                                    left join codes_sandre LEX_type_intervenants
                                              on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                  LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                                    left join communes on (ai.codeCommune = communes.codecommune)
                                    left join lien_installations_info_geo
                                              on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                                    left join bassins_versants bv on (agri_prel.codebv = bv.codebv)
                                    left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                                    left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                                    left join codes_sandre LEX_TypePrelevement
                                              on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                  LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                                    left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                              LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                              agri_prel.typeprelevement = 1)
                                    left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                              LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                              agri_prel.typeprelevement = 2)
                                    left join (select situ_pompes.libellesite             point,
                                                      count(distinct ae.codeexploitation) countPoint
                                               from mat_chroniques mc
                                                        inner join mat_divers on (mc.idmateriel = mat_divers.id)
                                                        left join mat_divers_situations as situ_pompes
                                                                  on (mc.idmateriel = situ_pompes.id and situ_pompes.typesite = 7)
                                                        inner join agri_declarations_pt_prel adpp
                                                                   on (situ_pompes.codesite = adpp.codeinstallation)
                                                        inner join agri_exploitations ae
                                                                   on (adpp.codeexploitation = ae.codeexploitation)
                                                        inner join agri_enquetes on (adpp.enqueteid = agri_enquetes.id and agri_enquetes.id = $idSurvey)
                                                        inner join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid = $idSurvey)
                                               where ((coalesce(derniereetape, 0) * 100) / 4) > 50
                                               group by point) occurencepoint on (occurencepoint.point = situ_pompes.libellesite)
                           where agri_enquetes.id = $idSurvey
                             and (select count(*)
                                   from agri_declarations
                                   where codeexploitation = ae.codeexploitation
                                     and enqueteid = $idSurvey) > 0
                             and (select ((coalesce(derniereetape, 0) * 100) / 4)
                                  from agri_declarations
                                  where codeexploitation = ae.codeexploitation
                                    and enqueteid = $idSurvey) > 40
                             and (mc.datemesure is null OR
                                  (mc.datemesure >=
                                   to_date(concat(agri_enquetes.annee - 2, '-07-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
                                      AND mc.datemesure <=
                                          to_date(concat(agri_enquetes.annee, '-03-31 23:59:59'), 'YYYY-MM-DD HH24:mi:ss')))
                           group by 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, apo.profondeur, apo.perimetre_modernise, apo.prescriptions_particulieres
                           order by 3)) as datas
                    order by 2, 3, 5, 7;""".as(ExportSurveyConsoData.parser.*)
    }
    // Rows arrive sorted by the outer order by 2, 3, 5, 7: exploitation code, point, pump, then
    // pump share. The inner order by 3 clauses do not decide this final order. Each row is
    // converted in memory after the connection has been released.
    data.map(_.toExportData())
  }

  /**
   * The method returns the per-meter export for the agency for one survey, ordered by exploitation
   * code.
   */
  override def getExportAgencySurvey(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // This local value shadows the class-level one with the same " %", so the avancement text
    // comes out as "75 %" either way.
    val pourcent = " %"
    // The inner select, under distinct, builds one row per combination of declared exploitation,
    // point, pump situation and meter that passes every join and date window. Because distinct
    // runs inside the subquery, duplicate rows disappear before row_number numbers them.
    // agri_declarations is inner-joined for this survey, so exploitations without a declaration
    // never appear. mat_comptages is inner-joined on compteurs.id, so a pump without a matching
    // meter drops the row even though the meter joins above it are left joins. A point link counts
    // when it started by 1 January of the survey year and had not ended before 1 January of the
    // year before. Pump and meter situations and meter codifications share that start bound but
    // accept an end as early as 1 July of survey year − 2.
    val data = database.withConnection { implicit c =>

      // numeroCompteur restarts at 1 for each SIRET and follows the meter id: ids 40 and 12 under
      // one SIRET get 2 and 1, and rows with a null SIRET share one numbering. volume is
      // (lastIndex − firstIndex) × coefflecture, rounded: 1200 to 1500 with a coefficient of 10
      // gives 3000. A coefflecture of 1 or 10 goes to coefficient, and any other value goes to
      // Debit_efficace rounded to one decimal, so 2.36 gives 2.4. Volume_antigel divides by
      // nbCompteurs: 900 and 3 give 300, while a null or zero count keeps 900, so no division by
      // zero happens. The last verification date falls back from the revision date to the
      // installation date, then to '01/01/1900'. avancement has no coalesce, so a null step gives
      // null text.
      SQL"""select etablissement_destinataire,
                       etablissement_concerne,
                       row_number() over (partition by siret_etablissement order by matId) as numeroCompteur,
                       raison_sociale,
                       siret_etablissement,
                       point_prelevement_principal,
                       ref_compteur,
                       ref_compteur_remplace,
                       designation_ouvrage,
                       commune,
                       nature_Ressource,
                       usage,
                       index_debut,
                       index_fin,
                       volume,
                       incident,
                       date_arret,
                       index_arret,
                       date_reprise,
                       index_reprise,
                       vol_estime,
                       passage_0,
                       numero_constructeur,
                       marque,
                       typeDispositif,
                       date_validation_agence,
                       date_derniere_verification,
                       type_verification,
                       date_prochaine_verification,
                       coefficient,
                       debit_installation,
                       Caracteristique_compteur_10,
                       Caracteristique_compteur_11,
                       Debit_efficace,
                       Caracteristique_compteur_13,
                       Irrigation_aspersion,
                       Irrigation_autre_procede,
                       Irrigation_gravitaire,
                       Caracteristique_activite_4,
                       Volume_estime,
                       Volume_antigel,
                       Caracteristique_activite_7,
                       Caracteristique_activite_8,
                       Caracteristique_activite_9,
                       Volume_autorise,
                       SAU,
                       renseignement_complementaire_3,
                       renseignement_pompe,
                       renseignement_point,
                       renseignement_dossier,
                       code_OUGC,
                       description_incident,
                       avancement,
                       compteur_informatif,
                       x,
                       y,
                       typeprojection
                from (select distinct valeur                                                 as etablissement_destinataire,
                                      intervenants_codifications.codification                         as etablissement_concerne,
                                      compteurs.id as matId,
                                      (COALESCE(intervenants_codifications.codification, '') || ' - ' ||
                                       upper(COALESCE(intervenants.nom, '')))                         as raison_sociale,
                                      siret                                                           as siret_etablissement,
                                      case
                                          when agri_prel.codeSandre IS NULL
                                              THEN (situ_pompes.libellesite || ' ' || COALESCE(localisation, '') || ' ' || communes.nom)
                                          ELSE (agri_prel.codeSandre || ' ' || COALESCE(localisation, '') || ' ' || communes.nom)
                                          END                                                         as point_prelevement_principal,
                                      mat_codifications.referenceInterne                              as ref_compteur,                -- G
                                      null                                                            as ref_compteur_remplace,
                                      localisation                                                    as designation_ouvrage,
                                      communes.nom                                                    as commune,
                                      case
                                          when agri_prel.typeprelevement = 1 then 'Eau souterraine'
                                          else 'Eau superficielle continentale'
                                          end                                                         as nature_Ressource,
                                      case
                                          when mat_pompes.typePompe in (0, 3) then 'Irrigation gravitaire'
                                          else 'Irrigation (sauf gravitaire)'
                                          end                                                         as usage,
                                      round(indexAnnee.firstIndex)                                    as index_debut,
                                      round(indexAnnee.lastIndex)                                     as index_fin,
                                      round((indexAnnee.lastIndex - indexAnnee.firstIndex) * coefflecture) as volume,
                                      CASE WHEN evenements.idType in ('2', '4') THEN 'o' ELSE 'n' END as incident,
                                      situ_compteurs.dateFinSituation                                 as date_arret,
                                      null                                                            as index_arret,
                                      null                                                            as date_reprise,
                                      null                                                            as index_reprise,
                                      CASE
                                          WHEN situ_compteurs.dateFinSituation IS NOT NULL THEN null
                                          ELSE usage_estime.volEstime
                                          END                                                         as vol_estime,
                                      null                                                            as passage_0,
                                      compteurs.noserie                                              as numero_constructeur,
                                      mat_comptages.marque                                            as marque,
                                      LEX_TYPEDISPO_AGENCE.libelle                                    as typeDispositif,
                                      null                                                            as date_validation_agence,
                                      case
                                          when daterevision is null then case
                                                                             when datepose is null then '01/01/1900'
                                                                             else to_char(datepose AT TIME ZONE 'Europe/Paris', 'DD/MM/YYYY') end
                                          else to_char(daterevision AT TIME ZONE 'Europe/Paris', 'DD/MM/YYYY') end                          as date_derniere_verification,  -- cf description année pose -> Pose initiale ou remise à neuf
                                      CASE
                                          WHEN daterevision is not null THEN 'Diagnostic'
                                          WHEN datepose is not null THEN 'Pose initiale'
                                          END                                                         as type_verification,
                                      null                                                            as date_prochaine_verification, -- diagnostic + 7 ans, remise à neuf ou installation + 9 ans
                                      CASE
                                          WHEN coefflecture = 1 THEN 1
                                          WHEN coefflecture = 10 THEN 10
                                          ELSE null::numeric
                                          END                                                         as coefficient,
                                      round(mat_pompes.debitmaxi::numeric, 1)                         as debit_installation,
                                      aep_installations.identifiant                                   as Caracteristique_compteur_10,
                                      pompes.code                                            as Caracteristique_compteur_11,
                                      CASE
                                          WHEN coefflecture NOT IN (1, 10) THEN ROUND(coeffLecture::numeric, 1)
                                          ELSE null::numeric
                                          END                                                         as Debit_efficace,
                                      compteurs.code                                                 as Caracteristique_compteur_13,
                                      CASE
                                          WHEN situ_compteurs.dateFinSituation IS NOT NULL THEN null
                                          ELSE round(usage_aspersion.surface::numeric, 1)
                                          END                                                         as Irrigation_aspersion,
                                      CASE
                                          WHEN situ_compteurs.dateFinSituation IS NOT NULL THEN null
                                          ELSE round(usage_autre.surface::numeric, 1)
                                          END                                                         as Irrigation_autre_procede,
                                      CASE
                                          WHEN situ_compteurs.dateFinSituation IS NOT NULL THEN null
                                          ELSE round(usage_gravitaire.surface::numeric, 1)
                                          END                                                         as Irrigation_gravitaire,
                                      null                                                            as Caracteristique_activite_4,
                                      null                                                            as Volume_estime,
                                      CASE
                                          WHEN nbCompteurs IS NULL THEN usage_antigel.volume
                                          WHEN nbCompteurs = 0 THEN usage_antigel.volume
                                          ELSE ROUND((usage_antigel.volume / nbcompteurs)::numeric, 0)
                                          END                                                         as Volume_antigel,
                                      null                                                            as Caracteristique_activite_7,
                                      null                                                            as Caracteristique_activite_8,
                                      null                                                            as Caracteristique_activite_9,
                                      null                                                            as Volume_autorise,
                                      null                                                            as SAU,
                                      compteurs.commentaire                                          as renseignement_complementaire_3,
                                      pompes.commentaire                                     as renseignement_pompe,
                                      aep_installations.commentaire                                   as renseignement_point,
                                      ae.commentaires                                 as renseignement_dossier,
                                      ae.codification                                 as code_OUGC,
                                      CASE
                                          WHEN evenements.libelle IS NOT NULL
                                              THEN evenements.libelle || ' - ' || COALESCE(evenements.commentaire, '')
                                          ELSE evenements.commentaire
                                          END                                                         as description_incident,
                                      (((agri_declarations.derniereetape * 100) / 4) || '#$pourcent')              as avancement,
                                      case WHEN mat_comptages.informatif is true
                                               THEN 'Oui'
                                           ELSE 'Non'
                                          END compteur_informatif,
                                      aep_installations.x,
                                      aep_installations.y,
                                      getsandrelabel('PIEZOMETRES.TYPEPROJECTION', aep_installations.typeprojection::int) typeprojection
                      from agri_enquetes
                               inner join agri_declarations on (agri_declarations.enqueteid = agri_enquetes.id and agri_declarations.enqueteid = $idSurvey)
                               inner join agri_exploitations ae
                                          on (agri_declarations.codeexploitation = ae.codeexploitation)
                               inner join agri_exploitations_points_prelevements
                                          on (agri_exploitations_points_prelevements.codeexploitation = ae.codeexploitation
                                              and
                                              (agri_exploitations_points_prelevements.dateDebut <=
                                               to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                               agri_exploitations_points_prelevements.dateDebut is null)
                                              and (agri_exploitations_points_prelevements.dateFin >=
                                                   to_timestamp('01/01/' || (agri_enquetes.annee - 1), 'DD/MM/YYYY') or
                                                   agri_exploitations_points_prelevements.dateFin is null)
                                              )
                               left join intervenants on (ae.codeGestionnaire = intervenants.codeintervenant)
                               left join intervenants_codifications
                                         on (intervenants_codifications.codeIntervenant = intervenants.codeintervenant and
                                             typeCodification = 5)
                               left join agri_prel on (agri_exploitations_points_prelevements.codeInstallation = agri_prel.codeInstallation)
                               left join aep_installations on (agri_prel.codeinstallation = aep_installations.codeinstallation)
                               left join communes on (aep_installations.codecommune = communes.codeCommune)
                               left join codes_sandre as LEX_TYPEPREL on (agri_prel.typeprelevement = LEX_TYPEPREL.code and
                                                                          (LEX_TYPEPREL.champ = 'PREL_AGRI.TYPE_PRELEVEMENT' or
                                                                           LEX_TYPEPREL.champ is null))
                               inner join mat_divers_situations as situ_pompes
                                          on (situ_pompes.codesite = agri_exploitations_points_prelevements.codeinstallation and
                                              situ_pompes.typesite = 7
                                              and
                                              (situ_pompes.dateSituation <=
                                               to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                               situ_pompes.dateSituation is null)
                                              and (situ_pompes.dateFinSituation >=
                                                   to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                   situ_pompes.dateFinSituation is null)
                                              )
                               left join mat_divers_situations as situ_compteurs
                                         on (situ_compteurs.codeSite = situ_pompes.id and situ_compteurs.typesite = 8
                                             and
                                             (situ_compteurs.dateSituation <=
                                              to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                              situ_compteurs.dateSituation is null)
                                             and (situ_compteurs.dateFinSituation >=
                                                  to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                  situ_compteurs.dateFinSituation is null)
                                             )
                               left join mat_divers compteurs on (situ_compteurs.id = compteurs.id and (compteurs.codegestionnaire is null or compteurs.codegestionnaire = ae.codegestionnaire))
                               left join codes_sandre as LEX_TYPEDISPO_AGENCE on (compteurs.type = LEX_TYPEDISPO_AGENCE.code and
                                                                                  LEX_TYPEDISPO_AGENCE.champ = 'COMPTEURS.TYPE_AGENCE')
                               left join mat_divers pompes on (pompes.id = situ_pompes.id and (pompes.codegestionnaire is null or pompes.codegestionnaire = ae.codegestionnaire))
                               left join mat_pompes on (pompes.id = mat_pompes.id)
                               inner join mat_comptages on (compteurs.id = mat_comptages.codeinstallation)
                               left join (select idmateriel,
                                                 f_calc_premier_index(idmateriel,
                                                                      to_timestamp('01/01/' || (agri_enquetes.annee-1), 'DD/MM/YYYY'), 6) firstIndex, -- remonter 6 mois avant max
                                                 f_calc_premier_index(idmateriel,
                                                                      to_timestamp('31/03/' || (agri_enquetes.annee), 'DD/MM/YYYY'), 15)  lastIndex -- remonter 3 mois après max
                                          from agri_enquetes,
                                               (select distinct idmateriel
                                                from mat_chroniques,
                                                     agri_enquetes
                                                where agri_enquetes.id = $idSurvey
                                                  and datemesure >= to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY')
                                                  and datemesure <=
                                                    to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY')) capteurAnnee
                                                   inner join mat_comptages
                                                              on (capteurAnnee.idMateriel = mat_comptages.codeinstallation)
                                          where agri_enquetes.id = $idSurvey) indexAnnee
                                         on (mat_comptages.codeinstallation = indexAnnee.idMateriel)
                               left join (select codeinstallation, sum(surface) surface, idexploitation
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join agri_usages on (agri_prel_usages_previ.idusage = agri_usages.idusage)
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and elligibilite = true
                                            and typeirrigation = 2
                                          group by codeinstallation, idexploitation) usage_aspersion
                                         on (usage_aspersion.codeinstallation = agri_prel.codeinstallation and usage_aspersion.idexploitation = agri_declarations.codeexploitation)
                               left join (select codeinstallation, sum(surface) surface, idexploitation
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join agri_usages on (agri_prel_usages_previ.idusage = agri_usages.idusage)
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and elligibilite = true
                                            and typeirrigation = 1
                                          group by codeinstallation, idexploitation) usage_gravitaire
                                         on (usage_gravitaire.codeinstallation = agri_prel.codeinstallation and usage_gravitaire.idexploitation = agri_declarations.codeexploitation)
                               left join (select codeinstallation, sum(surface) surface, idexploitation
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join agri_usages on (agri_prel_usages_previ.idusage = agri_usages.idusage)
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and elligibilite = true
                                            and typeirrigation not in (1, 2)
                                          group by codeinstallation, idexploitation) usage_autre
                                         on (usage_autre.codeinstallation = agri_prel.codeinstallation and usage_autre.idexploitation = agri_declarations.codeexploitation)
                               left join (select codeinstallation, sum(volumedemandeannuel) volume, count(situ_compteurs.*) nbCompteurs
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join mat_divers_situations as situ_pompes
                                                              on (situ_pompes.codesite = agri_prel_usages_previ.codeinstallation and
                                                                  situ_pompes.typesite = 7
                                                                  and (situ_pompes.dateSituation <=
                                                                       to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                                       situ_pompes.dateSituation is null)
                                                                  and (situ_pompes.dateFinSituation >=
                                                                       to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                                       situ_pompes.dateFinSituation is null)
                                                                  )
                                                   left join mat_divers_situations as situ_compteurs
                                                             on (situ_compteurs.codeSite = situ_pompes.id and
                                                                 situ_compteurs.typesite = 8
                                                                 and (situ_compteurs.dateSituation <=
                                                                      to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                                      situ_compteurs.dateSituation is null)
                                                                 and (situ_compteurs.dateFinSituation >=
                                                                      to_timestamp('01/04/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                                      situ_compteurs.dateFinSituation is null)
                                                                 )
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and idusage = 3
                                          group by codeinstallation) usage_antigel
                                         on (usage_antigel.codeinstallation = agri_prel.codeinstallation)
                               left join (select codeinstallation, sum(volumeDemandeAnnuel) volEstime, idexploitation
                                          from agri_prel_usages_previ
                                                   inner join agri_enquetes on (agri_prel_usages_previ.enqueteid = agri_enquetes.id)
                                                   inner join agri_usages on (agri_prel_usages_previ.idusage = agri_usages.idusage)
                                          where enqueteid = $idSurvey
                                            and anneeencours = true
                                            and elligibilite = true
                                            and agri_prel_usages_previ.idUsage = 7
                                          group by codeinstallation, idexploitation) usage_estime
                                         on (usage_estime.codeinstallation = agri_prel.codeinstallation and usage_estime.idexploitation = agri_declarations.codeexploitation)
                               left join (select idMateriel, mat_evenements.idType, mat_evenements_type.libelle, commentaire
                                          from mat_evenements,
                                               agri_enquetes,
                                               mat_evenements_type
                                          where id = $idSurvey
                                            and typemateriel = 'divers'
                                            and mat_evenements.idType = mat_evenements_type.idType
                                            and mat_evenements.dateevenement >=
                                              to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY')
                                            and mat_evenements.dateevenement <
                                              to_timestamp('01/01/' || agri_enquetes.annee, 'DD/MM/YYYY')) evenements
                                         on (evenements.idMateriel = compteurs.id)
                               left join mat_codifications
                                         on (compteurs.id = mat_codifications.id and mat_codifications.typecodification = 1 and
                                             mat_codifications.typesite = 5
                                             and
                                             (mat_codifications.dateDebut <=
                                              to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                              mat_codifications.dateDebut is null)
                                             and (mat_codifications.datefin >=
                                                  to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                  mat_codifications.datefin is null))
                               left join parametres on (parametres.identifiant = 'AGENCE' and module = 'AGRI')
                      where agri_enquetes.id = $idSurvey) as datas order by code_OUGC;""".as(ExportAgencySurvey.parser.*)
    }
    // Rows come sorted only by code_OUGC, so the rows of one exploitation keep whatever order the
    // database returns among themselves. toExportData runs on rows already held in memory.
    data.map(_.toExportData())
  }

  /**
   * The method returns every reading of counted meters, and of pumps carrying readings, for one
   * survey.
   */
  override def getExportSurveyConsosAll(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // Both branches must keep the same 31 columns in the same order. The second branch writes null
    // for the meter, the coefficient and the meter share, and its pump column holds the pump's own
    // code rather than a situation label. In that branch, mc only decides which pumps qualify. The
    // readings printed come from a second join on mat_chroniques covering 31 December of survey
    // year − 2 to 31 December of the survey year, so a pump's rows repeat once per qualifying mc
    // reading until union removes the copies. situ_pompes is left-joined there, but the next inner
    // join needs its codesite, so a pump without a situation is dropped.
    val data = database.withConnection { implicit c =>
      // The first branch takes meters under pumps whose situations were in force at some point in
      // survey year − 1: started before 1 January of the survey year and not ended before 1
      // January of the year before. A meter is kept only if it has at least one reading between 1
      // January of survey year − 1 and 1 January of the survey year, both inclusive. It then lists
      // every reading from 31 December of survey year − 2 to 31 December of the survey year. Those
      // bounds are midnight, so readings later on the final 31 December are left out. The second
      // branch lists readings stored directly on pumps, limited to calendar year survey − 1 or
      // undated, with the meter, coefficient and meter share left null. Measure type 1 prints
      // 'Estimation', and any other code prints 'Index'. union drops identical rows across
      // branches. The order by is positional: survey, SIRET, exploitation code, sub-UGE name,
      // pump, meter, measure type and date (1, 5, 6, 19–23).
      SQL"""select agri_enquetes.libelle,
                       agri_enquetes.annee,
                       LEX_type_intervenants.libelle,
                       intervenants.nom,
                       intervenants.siret,
                       codification,
                       situ_pompes.libellesite                 point,
                       LEX_TypePrelevement.libelle             typePrelevement,
                       case
                           when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                           else LEX_Nature_ESU.libelle end     naturePrelevement,
                       ai.codecommune,
                       communes.nom,
                       parcelle || ' ' || section as           parcelle_Cadastre,
                       parcelle,
                       section,
                       bv.nom                                  bv,
                       uge1.identifiant                        ugeID,
                       uge1.nom                                ugeNom,
                       uge2.identifiant                        sugeID,
                       uge2.nom                                sugeNom,
                       situ_compteurs.libellesite              pompe,
                       mat_divers.code                         compteur,
                       case
                           when mat_chroniques.typemesure = 1 then 'Estimation'
                           else 'Index' end                    typemesure,
                       mat_chroniques.datemesure,
                       mat_chroniques.datefin,
                       mat_chroniques.mesure,
                       coefflecture,
                       aremPump.repartition || '#$pourcent'    repPump,
                       aremCounter.repartition || '#$pourcent' repCounter,
                       apo.profondeur,
                       apo.perimetre_modernise,
					   apo.prescriptions_particulieres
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
                         left join agri_repartition_exploitation_materiel aremPump
                                   on (situ_pompes.codesite = aremPump.idelement1 and situ_pompes.id = aremPump.idelement2 and
                                       aremPump.typelien = 1)
                         left join agri_repartition_exploitation_materiel aremCounter
                                   on (situ_compteurs.codesite = aremCounter.idelement1 and
                                       situ_compteurs.id = aremCounter.idelement2 and aremCounter.typelien = 2)
                         inner join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                         left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                         inner join mat_divers on (situ_compteurs.id = mat_divers.id)
                         inner join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
                         left join mat_chroniques on (mat_chroniques.idmateriel = mat_divers.id and mat_chroniques.datemesure >=
                                                                                                    to_timestamp('31/12/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') and
                                                      mat_chroniques.datemesure <=
                                                      to_timestamp('31/12/' || (agri_enquetes.annee), 'DD/MM/YYYY'))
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
                        LEX_type_intervenants.libelle,
                        intervenants.nom,
                        intervenants.siret,
                        codification,
                        situ_pompes.libellesite              point,
                        LEX_TypePrelevement.libelle          typePrelevement,
                        case
                            when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                            else LEX_Nature_ESU.libelle end  naturePrelevement,
                        ai.codecommune,
                        communes.nom,
                        parcelle || ' ' || section as        parcelle_Cadastre,
                        parcelle,
                        section,
                        bv.nom                               bv,
                        uge1.identifiant                     ugeID,
                        uge1.nom                             ugeNom,
                        uge2.identifiant                     sugeID,
                        uge2.nom                             sugeNom,
                        mat_divers.code                      pompe,
                        null,
                        case
                            when mat_chroniques.typemesure = 1 then 'Estimation'
                            else 'Index' end                 typemesure,
                        mat_chroniques.datemesure,
                        mat_chroniques.datefin,
                        mat_chroniques.mesure,
                        null                                 coefflecture,
                        aremPump.repartition || '#$pourcent' repPump,
                        null                                 repCounter,
                        apo.profondeur,
                        apo.perimetre_modernise,
						apo.prescriptions_particulieres
                 from mat_chroniques mc
                          inner join mat_divers on (mc.idmateriel = mat_divers.id)
                          left join mat_divers_situations as situ_pompes
                                    on (mc.idmateriel = situ_pompes.id and situ_pompes.typesite = 7)
                          inner join agri_declarations_pt_prel on (situ_pompes.codesite = agri_declarations_pt_prel.codeinstallation)
                          inner join agri_enquetes on (agri_declarations_pt_prel.enqueteid = agri_enquetes.id)
                          inner join agri_exploitations
                                     on (agri_declarations_pt_prel.codeexploitation = agri_exploitations.codeexploitation)
                          left join mat_chroniques on (mat_chroniques.idmateriel = mat_divers.id and mat_chroniques.datemesure >=
                                                                                                     to_timestamp('31/12/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') and
                                                       mat_chroniques.datemesure <=
                                                       to_timestamp('31/12/' || (agri_enquetes.annee), 'DD/MM/YYYY'))
                          left join agri_prel on (agri_prel.codeInstallation = agri_declarations_pt_prel.codeInstallation)
                          left join agri_repartition_exploitation_materiel aremPump
                                    on (situ_pompes.codesite = aremPump.idelement1 and situ_pompes.id = aremPump.idelement2 and
                                        aremPump.typelien = 1)
                          left join aep_installations ai on (ai.codeInstallation = agri_prel.codeinstallation)
                          left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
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
                   and (mc.datemesure is null OR
                        (mc.datemesure >= to_date(concat(agri_enquetes.annee - 1, '-01-01 00:00:00'), 'YYYY-MM-DD HH24:mi:ss')
                            AND mc.datemesure <= to_date(concat(agri_enquetes.annee - 1, '-12-31 23:59:59'), 'YYYY-MM-DD HH24:mi:ss'))))
                order by 1, 5, 6, 19, 20, 21, 22, 23;""".as(ExportConsumptionSurvey.parser.*)
    }

    // No local pourcent exists here, so the class-level " %" follows each repartition share, as in
    // "50 %". Rows keep the order of the final order by, and a query that matches nothing gives an
    // empty Seq.
    data.map(_.toExportData())
  }

  /**
   * The method returns one row per reading of each meter or pump of the given exploitations,
   * limited to the optional period.
   */
  override def getExploitationsConsos(idsExploitations: Seq[Long], startDate: Option[DateTime], endDate : Option[DateTime]) : Seq[Seq[ExportedData]]= {
    // Without bounds, the period spans from year 1 to year 9999
    val defaultStartDate = startDate.getOrElse(new DateTime().withDate(1, 1, 1)).toDate
    // withDate keeps the current time of day, so each default bound falls at that time on its date
    // rather than at midnight.
    val defaultEndDate = endDate.getOrElse(new DateTime().withDate(9999, 1, 1)).toDate
    // An empty list skips the database round trip entirely and returns no rows.
    val data = if(!idsExploitations.isEmpty) {
      // The connection is opened only for a non-empty list. The two default bounds are computed
      // before this point, outside the block, and each mention of them in the query becomes its
      // own bind parameter of type java.util.Date, so the same value is sent several times.
      database.withConnection {
        // The implicit Connection is what .as needs to run the query. Both union branches must
        // keep 30 columns in the same order: the second branch writes null for the meter, the
        // meter's two dates and the coefficient. idsExploitations expands into one bind parameter
        // per element, and it is used in both branches. agri_prel and aep_installations are
        // inner-joined in both branches, so a point without either row yields nothing, even when
        // its pump or meter has readings.
        implicit c =>

          // Each level of the data must sit inside the level above it. A point is kept only when
          // its whole period lies within the bounds: with bounds of 2023-01-01 to 2023-12-31, a
          // point starting on 2022-06-01 is dropped even though it overlaps. A pump situation must
          // lie within its point's dates, a meter situation within its pump's dates, and a reading
          // within both situations and the bounds. A null date on any level stands for an open
          // end. The second branch lists readings stored on pumps: its meter columns are null, it
          // does not require a mat_comptages row, and it does not check readings against the
          // pump's end date. Measure type 1 prints 'Volume' here, and any other code prints
          // 'Index'. union drops rows that are identical across branches. The order by is
          // positional: code, point, sub-UGE id, pump start, pump, meter end, measure type and
          // date (1, 5, 18, 21, 20, 25, 26, 27); renumber it if columns move.
          SQL"""select codification,
                       LEX_type_intervenants.libelle,
                       intervenants.nom,
                       intervenants.siret,
                       situ_pompes.libellesite             point,
                       aepp.datedebut                      debutpoint,
                       aepp.datefin                        finpoint,
                       LEX_TypePrelevement.libelle         typePrelevement,
                       case
                           when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                           else LEX_Nature_ESU.libelle end naturePrelevement,
                       aep_installations.codecommune,
                       communes.nom,
                       parcelle || ' ' || section as       parcelle_Cadastre,
                       parcelle,
                       section,
                       bv.nom                              bv,
                       uge1.identifiant                    ugeID,
                       uge1.nom                            ugeNom,
                       uge2.identifiant                    sugeID,
                       uge2.nom                            sugeNom,
                       situ_compteurs.libellesite          pompe,
                       situ_pompes.datesituation           debutpompe,
                       situ_pompes.datefinsituation        finpompe,
                       mat_divers.code                     compteur,
                       situ_compteurs.datesituation        debutcompteur,
                       situ_compteurs.datefinsituation     fincompteur,
                       case
                           when mat_chroniques.typemesure = 1 then 'Volume'
                           else 'Index' end                typemesure,
                       mat_chroniques.datemesure,
                       mat_chroniques.datefin,
                       mat_chroniques.mesure,
                       coefflecture
                from agri_exploitations ae
                         inner join agri_exploitations_points_prelevements aepp on (ae.codeexploitation = aepp.codeexploitation
                                         and (aepp.datedebut is null or aepp.datedebut >= $defaultStartDate)
                                         and (aepp.datefin is null or aepp.datefin <= $defaultEndDate)
                                    )
                         inner join mat_divers_situations as situ_pompes
                                    on (aepp.codeinstallation = situ_pompes.codesite and situ_pompes.typesite = 7 and
                                        (situ_pompes.datesituation is null or situ_pompes.datesituation >= coalesce(aepp.datedebut, $defaultStartDate)) and
                                        (situ_pompes.datefinsituation is null or situ_pompes.datefinsituation <= coalesce(aepp.datefin, $defaultEndDate)))
                         inner join mat_divers_situations as situ_compteurs
                                    on (situ_pompes.id = situ_compteurs.codesite and situ_compteurs.typesite = 8 and
                                        (situ_compteurs.datesituation is null or situ_compteurs.datesituation >= coalesce(situ_pompes.datesituation, $defaultStartDate)) and
                                        (situ_compteurs.datefinsituation is null or situ_compteurs.datefinsituation <= coalesce(situ_pompes.datefinsituation, $defaultEndDate)))
                         inner join agri_prel on (agri_prel.codeInstallation = aepp.codeInstallation)
                         inner join aep_installations on (aep_installations.codeInstallation = agri_prel.codeinstallation)
                         inner join mat_divers on (situ_compteurs.id = mat_divers.id)
                         inner join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
                         inner join mat_chroniques on (mat_chroniques.idmateriel = mat_divers.id and
                                                       (mat_chroniques.datemesure >= coalesce(situ_pompes.datesituation, $defaultStartDate) and
                                                        mat_chroniques.datemesure >= coalesce(situ_compteurs.datesituation, $defaultStartDate) and
                                                        (situ_pompes.datefinsituation is null or mat_chroniques.datemesure <= situ_pompes.datefinsituation) and
                                                        (situ_compteurs.datefinsituation is null or mat_chroniques.datemesure <= situ_compteurs.datefinsituation)
                                                        and mat_chroniques.datemesure >= $defaultStartDate
                                                        and mat_chroniques.datemesure <= $defaultEndDate
                                                    ))
                         left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                         left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                                          LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                         left join communes on (aep_installations.codeCommune = communes.codecommune)
                         left join lien_installations_info_geo
                                   on (aep_installations.codeinstallation = lien_installations_info_geo.codeinstallation)
                         left join agri_prel instbv on (aep_installations.codeinstallation = instbv.codeinstallation)
                         left join bassins_versants bv on (bv.codebv = instbv.codebv)
                         left join aep_uge uge1 on (aep_installations.codeuge = uge1.codeuge)
                         left join aep_uge uge2 on (aep_installations.codesousuge = uge2.codeuge)
                         left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                                        LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                         left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                   LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                   agri_prel.typeprelevement = 1)
                         left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                   LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                   agri_prel.typeprelevement = 2)
                where ae.codeexploitation in ($idsExploitations)
                union
                (select codification,
                        LEX_type_intervenants.libelle,
                        intervenants.nom,
                        intervenants.siret,
                        situ_pompes.libellesite             point,
                        aepp.datedebut                      debutpoint,
                        aepp.datefin                        finpoint,
                        LEX_TypePrelevement.libelle         typePrelevement,
                        case
                            when agri_prel.typeprelevement = 1 then LEX_Nature_ESO.libelle
                            else LEX_Nature_ESU.libelle end naturePrelevement,
                        aep_installations.codecommune,
                        communes.nom,
                        parcelle || ' ' || section as       parcelle_Cadastre,
                        parcelle,
                        section,
                        bv.nom                              bv,
                        uge1.identifiant                    ugeID,
                        uge1.nom                            ugeNom,
                        uge2.identifiant                    sugeID,
                        uge2.nom                            sugeNom,
                        mat_divers.code                     pompe,
                        situ_pompes.datesituation           debutpompe,
                        situ_pompes.datefinsituation        finpompe,
                        null                                compteur,
                        null                                debutcompteur,
                        null                                fincompteur,
                        case
                            when mat_chroniques.typemesure = 1 then 'Volume'
                            else 'Index' end                typemesure,
                        mat_chroniques.datemesure,
                        mat_chroniques.datefin,
                        mat_chroniques.mesure,
                        null
                 from agri_exploitations ae
                          inner join agri_exploitations_points_prelevements aepp on (ae.codeexploitation = aepp.codeexploitation
                                        and (aepp.datedebut is null or aepp.datedebut >= $defaultStartDate)
                                        and (aepp.datefin is null or aepp.datefin <= $defaultEndDate)
                                    )
                          inner join mat_divers_situations as situ_pompes
                                     on (aepp.codeinstallation = situ_pompes.codesite and situ_pompes.typesite = 7 and
                                         (situ_pompes.datesituation is null or situ_pompes.datesituation >= coalesce(aepp.datedebut, $defaultStartDate)) and
                                         (situ_pompes.datefinsituation is null or situ_pompes.datefinsituation <= coalesce(aepp.datefin, $defaultEndDate)))
                          inner join agri_prel on (agri_prel.codeInstallation = aepp.codeInstallation)
                          inner join aep_installations on (aep_installations.codeInstallation = agri_prel.codeinstallation)
                          inner join mat_divers on (situ_pompes.id = mat_divers.id)
                          inner join mat_chroniques on (mat_chroniques.idmateriel = mat_divers.id and
                                                        (mat_chroniques.datemesure >= coalesce(situ_pompes.datesituation, $defaultStartDate)
                                                       and mat_chroniques.datemesure >= $defaultStartDate
                                                       and mat_chroniques.datemesure <= $defaultEndDate
                                                     ))
                          left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                          left join codes_sandre LEX_type_intervenants on (intervenants.typeStructure = LEX_type_intervenants.code and
                                                                           LEX_type_intervenants.champ = 'INTERVENANTS.TYPE_STRUCTURE')
                          left join communes on (aep_installations.codeCommune = communes.codecommune)
                          left join lien_installations_info_geo
                                    on (aep_installations.codeinstallation = lien_installations_info_geo.codeinstallation)
                          left join agri_prel instbv on (aep_installations.codeinstallation = instbv.codeinstallation)
                          left join bassins_versants bv on (bv.codebv = instbv.codebv)
                          left join aep_uge uge1 on (aep_installations.codeuge = uge1.codeuge)
                          left join aep_uge uge2 on (aep_installations.codesousuge = uge2.codeuge)
                          left join codes_sandre LEX_TypePrelevement on (agri_prel.typeprelevement = LEX_TypePrelevement.code and
                                                                         LEX_TypePrelevement.champ = 'PREL_AGRI.TYPE_PRELEVEMENT')
                          left join codes_sandre LEX_Nature_ESO on (agri_prel.natureprelevement = LEX_Nature_ESO.code and
                                                                    LEX_Nature_ESO.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESO' and
                                                                    agri_prel.typeprelevement = 1)
                          left join codes_sandre LEX_Nature_ESU on (agri_prel.natureprelevement = LEX_Nature_ESU.code and
                                                                    LEX_Nature_ESU.champ = 'PREL_AGRI.NATURE_PRELEVEMENT_ESU' and
                                                                    agri_prel.typeprelevement = 2)
                 where ae.codeexploitation in ($idsExploitations))
                order by 1, 5, 18, 21, 20, 25, 26, 27;""".as(ExportConsumptionExploitation.parser.*)
      }
    } else Seq()

    // An empty id list reaches this line as an empty Seq, so the method returns an empty result.
    data.map(_.toExportData())
  }

  /**
   * The method returns one row per point of each declared exploitation, with its forecast usages,
   * monthly indexes, volumes and reservoirs.
   */
  override def getExportSurveyUsagesReal(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // The value is spliced with #$ as the LIKE pattern '%, %'. That pattern matches any value
    // containing ", ", which is the separator string_agg puts between meters. A value with several
    // meters is kept whole as "code : value" pairs. A value with one meter goes through right(x,
    // position(' : ' in x) * -1 - 2), which drops the code and the separator. For "C1 : 120", ' :
    // ' starts at 3, so right(x, -5) removes five characters and leaves "120". A value reaching
    // this test is either null or contains ' : ', because it is built as code || ' : ' || reading,
    // and a null reading makes the whole string null.
    val pourcentLike = "%, %"
    // This is a plain "%" because the query writes ' #$pourcent', which already adds the space, so
    // a share prints as "50 %". The class-level " %" would give two spaces.
    val pourcent = "%"
    // The query is built in layers. The innermost, datas, holds one row per point of an
    // exploitation declared for the survey, per forecast of year survey − 1 and per meter, with
    // that meter's readings turned into "code : value" strings. datasSummed folds the meters of
    // each point and forecast into comma-separated lists. The next layer, datasBis, strips the
    // code when only one meter remains and attaches the point's reservoirs, joining identifiers
    // and type names and summing capacities. The outer select adds the attributed and authorised
    // volumes from agri_prel_volumes for that point, exploitation and year. The annee column is
    // survey year − 1 throughout, and those volume rows are matched against it.
    val data = database.withConnection { implicit c =>
      // premierIndex is the highest reading of any date in survey year − 2, indexJuin the lowest
      // June reading of year − 1, July to October the highest reading of each month, and
      // dernierIndex the highest reading of the whole of year − 1. For the first index and June,
      // the meter prefix is cut from the index text with left(x, position(' : ')), so "C1 : 120"
      // gives "C1 " with a trailing space. From July on, the prefix is cut from the code itself,
      // which gives "C1". volumedemandeannuel sums prior-year forecasts from any survey. The
      // irrigation (usage 7), antifrost (usage 3) and other volumes come from current-year
      // forecasts of this survey.
      SQL"""select enquete,
                   annee,
                   codification,
                   nomIntervenant,
                   siretIntervenant,
                   typeStructure,
                   datasBis.identifiant,
                   codeCommune,
                   nomCommune,
                   localisation,
                   parcelle_Cadastre,
                   parcelle,
                   section,
                   bv,
                   idUGE,
                   nomUGE,
                   idSousUGE,
                   nomSousUGE,
                   aquifere,
                   x,
                   y,
                   typeprojection,
                   typePrelevement,
                   naturePrelevement,
                   statutActuel,
                   statutEnquete,
                   volumedemandeannuel,
                   sum(apv.volumeattribue)       as volumeattribue,
                   sum(apv.volumeattribueetiage) as volumeattribueetiage,
                   sum(apv.volumeautorise)       as volumeautorise,
                   sum(apv.volumeautorisetiage)  as volumeautorisetiage,
                   volantigel,
                   volirrigannuel,
                   volirrigetiage,
                   volautre,
                   autresusages,
                   pompes,
                   repPumps,
                   materielsPremier,
                   repCounters,
                   premierIndex,
                   materielsJuin,
                   indexJuin,
                   materielsJuil,
                   indexJuil,
                   materielsAout,
                   indexAout,
                   materielsSept,
                   indexSept,
                   materielsOct,
                   indexOct,
                   materielsDernier,
                   dernierIndex,
                   retenuesID,
                   retenuesTypes,
                   retenue,
                   commentairesDecla,
                   profondeur,
                   perimetre_modernise,
                   prescriptions_particulieres
            from (select enquete,
                         annee,
                         codeexploitation,
                         codification,
                         nomIntervenant,
                         siretIntervenant,
                         typeStructure,
                         datasSummed.codeinstallation as codeinstallation,
                         datasSummed.identifiant,
                         codeCommune,
                         nomCommune,
                         localisation,
                         parcelle_Cadastre,
                         parcelle,
                         section,
                         bv,
                         idUGE,
                         nomUGE,
                         idSousUGE,
                         nomSousUGE,
                         aquifere,
                         x,
                         y,
                         typeprojection,
                         typePrelevement,
                         naturePrelevement,
                         statutActuel,
                         statutEnquete,
                         volumedemandeannuel,
                         volantigel,
                         volirrigannuel,
                         volirrigetiage,
                         volautre,
                         autresusages,
                         pompes,
                         repPumps,
                         case
                             when premierIndex is null then null
                             else materielsPremier
                             END                         materielsPremier,
                         repCounters,
                         case
                             when premierIndex like '#$pourcentLike' then premierIndex
                             else right(premierIndex, position(' : ' in premierIndex) * -1 - 2)
                             END                         premierIndex,
                         case
                             when indexJuin is null then null
                             else materielsJuin
                             END                         materielsJuin,
                         case
                             when indexJuin like '#$pourcentLike' then indexJuin
                             else right(indexJuin, position(' : ' in indexJuin) * -1 - 2)
                             END                         indexJuin,
                         case
                             when indexJuil is null then null
                             else materielsJuil
                             END                         materielsJuil,
                         case
                             when indexJuil like '#$pourcentLike' then indexJuil
                             else right(indexJuil, position(' : ' in indexJuil) * -1 - 2)
                             END                         indexJuil,
                         case
                             when indexAout is null then null
                             else materielsAout
                             END                         materielsAout,
                         case
                             when indexAout like '#$pourcentLike' then indexAout
                             else right(indexAout, position(' : ' in indexAout) * -1 - 2)
                             END                         indexAout,
                         case
                             when indexSept is null then null
                             else materielsSept
                             END                         materielsSept,
                         case
                             when indexSept like '#$pourcentLike' then indexSept
                             else right(indexSept, position(' : ' in indexSept) * -1 - 2)
                             END                         indexSept,
                         case
                             when indexOct is null then null
                             else materielsOct
                             END                         materielsOct,
                         case
                             when indexOct like '#$pourcentLike' then indexOct
                             else right(indexOct, position(' : ' in indexOct) * -1 - 2)
                             END                         indexOct,
                         case
                             when dernierIndex is null then null
                             else materielsDernier
                             END                         materielsDernier,
                         case
                             when dernierIndex like '#$pourcentLike' then dernierIndex
                             else right(dernierIndex, position(' : ' in dernierIndex) * -1 - 2)
                             END                         dernierIndex,
                         apr.ids                        retenuesID,
                         apr.typesRetenues              retenuesTypes,
                         apr.sum                        retenue,
                         commentairesDecla,
                         profondeur,
                         perimetre_modernise,
                         prescriptions_particulieres
                  from (select enquete,
                               annee,
                               codification,
                               nomIntervenant,
                               siretIntervenant,
                               typeStructure,
                               identifiant,
                               codeCommune,
                               nomCommune,
                               localisation,
                               parcelle_Cadastre,
                               parcelle,
                               section,
                               bv,
                               idUGE,
                               nomUGE,
                               idSousUGE,
                               nomSousUGE,
                               aquifere,
                               x,
                               y,
                               typeprojection,
                               typePrelevement,
                               naturePrelevement,
                               statutActuel,
                               statutEnquete,
                               volumedemandeannuel,
                               volirrigannuel,
                               volirrigetiage,
                               volantigel,
                               volautre,
                               autresusages,
                               string_agg(distinct pompe, ', ')                                               pompes,
                               string_agg(distinct repPump, ', ')                                             repPumps,
                               string_agg(distinct left(premierIndex, position(' : ' in premierIndex)), ', ') materielsPremier,
                               string_agg(distinct repCounter, ', ')                                          repCounters,
                               string_agg(distinct premierIndex, ', ')                                        premierIndex,
                               string_agg(distinct left(indexJuin, position(' : ' in indexJuin)), ', ')       materielsJuin,
                               string_agg(distinct indexJuin, ', ')                                           indexJuin,
                               string_agg(distinct left(materiel, position(' : ' in indexJuil)), ', ')        materielsJuil,
                               string_agg(distinct indexJuil, ', ')                                           indexJuil,
                               string_agg(distinct left(materiel, position(' : ' in indexAout)), ', ')        materielsAout,
                               string_agg(distinct indexAout, ', ')                                           indexAout,
                               string_agg(distinct left(materiel, position(' : ' in indexSept)), ', ')        materielsSept,
                               string_agg(distinct indexSept, ', ')                                           indexSept,
                               string_agg(distinct left(materiel, position(' : ' in indexOct)), ', ')         materielsOct,
                               string_agg(distinct indexOct, ', ')                                            indexOct,
                               string_agg(distinct left(materiel, position(' : ' in dernierIndex)), ', ')     materielsDernier,
                               string_agg(distinct dernierIndex, ', ')                                        dernierIndex,
                               commentairesDecla,
                               datas.codeexploitation,
                               datas.codeinstallation,
                               datas.profondeur,
                               datas.perimetre_modernise,
                               datas.prescriptions_particulieres
                        from (select distinct agri_enquetes.libelle                                    enquete,
                                              agri_enquetes.annee - 1                                  annee,
                                              ae.codeexploitation,
                                              ae.codification,
                                              intervenants.nom                                         nomIntervenant,
                                              intervenants.siret                                       siretIntervenant,
                                              getsandrelabel('INTERVENANTS.TYPE_STRUCTURE',
                                                             cast(intervenants.typestructure as int))  typeStructure,
                                              ai.codeinstallation,
                                              ai.identifiant,
                                              ai.codecommune                                           codeCommune,
                                              communes.nom                                             nomCommune,
                                              ai.localisation,
                                              parcelle || ' ' || section as                            parcelle_Cadastre,
                                              parcelle,
                                              section,
                                              bv.nom                                                   bv,
                                              uge1.identifiant                                         idUGE,
                                              uge1.nom                                                 nomUGE,
                                              uge2.identifiant                                         idSousUGE,
                                              uge2.nom                                                 nomSousUGE,
                                              aquiferes.libelle                                        aquifere,
                                              ai.x,
                                              ai.y,
                                              getsandrelabel('PIEZOMETRES.TYPEPROJECTION',
                                                             cast(ai.typeprojection as int))           typeprojection,
                                              getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT',
                                                             agri_prel.typeprelevement)                typePrelevement,
                                              case
                                                  when agri_prel.typeprelevement = 1 then getsandrelabel(
                                                          'PREL_AGRI.NATURE_PRELEVEMENT_ESO',
                                                          cast(agri_prel.natureprelevement as int))
                                                  else getsandrelabel('PREL_AGRI.NATURE_PRELEVEMENT_ESU',
                                                                      agri_prel.natureprelevement) end naturePrelevement,
                                              case
                                                  when aepp.codeetat = 1 then 'Utilisé'
                                                  when aepp.codeetat = 2 then 'Non utilisé'
                                                  when aepp.codeetat = 3 then 'Cloturé'
                                                  else 'Statut inconnu' end                            statutActuel,
                                              case
                                                  when adpp.codeetat = 1 then 'Utilisé'
                                                  when adpp.codeetat = 2 then 'A clôturer'
                                                  when adpp.codeetat = 3 then 'Ajourné'
                                                  else 'Statut inconnu' end                            statutEnquete,
                                              demande.volumedemandeannuel                              volumedemandeannuel,
                                              usage_irrigation.volannuel                               volirrigannuel,
                                              usage_irrigation.voletiage                               volirrigetiage,
                                              usage_antigel.volantigel,
                                              usage_autre.volautre,
                                              usage_autre.labels                                       autresusages,
                                              situ_compteurs.libellesite                               pompe,
                                              aremPump.repartition || ' #$pourcent'                             repPump,
                                              aremCounter.repartition || ' #$pourcent'                          repCounter,
                                              mat_divers.code                                          materiel,
                                              mat_divers.code || ' : ' || max(premierIndex.mesure)     premierIndex,
                                              mat_divers.code || ' : ' || min(indexJuin.mesure)        indexJuin,
                                              mat_divers.code || ' : ' || max(indexJuil.mesure)        indexJuil,
                                              mat_divers.code || ' : ' || max(indexAout.mesure)        indexAout,
                                              mat_divers.code || ' : ' || max(indexSept.mesure)        indexSept,
                                              mat_divers.code || ' : ' || max(indexOct.mesure)         indexOct,
                                              mat_divers.code || ' : ' || max(dernierIndex.mesure)     dernierIndex,
                                              ad.commentaires                                          commentairesDecla,
                                              apup.idusageprevi                                        idusageprevi,
                                              apo.profondeur,
                                              apo.perimetre_modernise,
                                              apo.prescriptions_particulieres
                              from agri_exploitations_points_prelevements aepp
                                       left join agri_declarations_pt_prel adpp
                                                 on (adpp.codeexploitation = aepp.codeexploitation and
                                                     aepp.codeinstallation = adpp.codeinstallation and
                                                     adpp.enqueteid = $idSurvey)
                                       left join agri_enquetes on (agri_enquetes.id = $idSurvey)
                                       inner join agri_declarations ad
                                                  on (aepp.codeexploitation = ad.codeexploitation and ad.enqueteid = $idSurvey)
                                       left join agri_prel_usages_previ apup
                                                 on (apup.codeinstallation = adpp.codeinstallation and
                                                     apup.anneeencours is not true and
                                                     apup.anneedemande = agri_enquetes.annee - 1)
                                       inner join aep_installations ai on (aepp.codeinstallation = ai.codeinstallation)
                                       left join agri_prel_ouvrages apo on (apo.codeinstallation = ai.codeinstallation)
                                       left join agri_usages on (apup.idusage = agri_usages.idusage)
                                       left join agri_exploitations ae on (aepp.codeexploitation = ae.codeexploitation)
                                       left join agri_prel on (agri_prel.codeInstallation = ai.codeInstallation)
                                       left join intervenants on (ae.codegestionnaire = intervenants.codeintervenant)
                                       left join communes on (ai.codeCommune = communes.codecommune)
                                       left join lien_installations_info_geo
                                                 on (ai.codeinstallation = lien_installations_info_geo.codeinstallation)
                                       left join bassins_versants bv on (bv.codebv = agri_prel.codebv)
                                       left join aep_uge uge1 on (ai.codeuge = uge1.codeuge)
                                       left join aep_uge uge2 on (ai.codesousuge = uge2.codeuge)
                                       left join aquiferes on (agri_prel.codenappeaccompagnement = aquiferes.codeaquifere)
                                       left join (select codeinstallation,
                                                         idexploitation,
                                                         sum(volumedemandeannuel) volumedemandeannuel
                                                  from agri_prel_usages_previ
                                                           inner join agri_enquetes on (agri_enquetes.id = $idSurvey)
                                                  where anneedemande = agri_enquetes.annee - 1
                                                    and anneeencours is not true
                                                  group by codeinstallation, idexploitation) demande
                                                 on (demande.codeinstallation = agri_prel.codeinstallation and
                                                     demande.idexploitation = ae.codeexploitation)
                                       left join (select codeinstallation,
                                                         idexploitation,
                                                         sum(volumedemandeannuel) volannuel,
                                                         sum(volumeetiage)        voletiage
                                                  from agri_prel_usages_previ
                                                  where enqueteid = $idSurvey
                                                    and anneeencours = true
                                                    and idusage = 7
                                                  group by codeinstallation, idexploitation) usage_irrigation
                                                 on (usage_irrigation.codeinstallation = agri_prel.codeinstallation and
                                                     usage_irrigation.idexploitation = ae.codeexploitation)
                                       left join (select codeinstallation, idexploitation, sum(volumedemandeannuel) volantigel
                                                  from agri_prel_usages_previ
                                                  where enqueteid = $idSurvey
                                                    and anneeencours = true
                                                    and idusage = 3
                                                  group by codeinstallation, idexploitation) usage_antigel
                                                 on (usage_antigel.codeinstallation = agri_prel.codeinstallation and
                                                     usage_antigel.idexploitation = ae.codeexploitation)
                                       left join (select codeinstallation,
                                                         idexploitation,
                                                         sum(volumedemandeannuel)                  volautre,
                                                         string_agg(agri_usages.description, ', ') labels
                                                  from agri_prel_usages_previ apup2
                                                           inner join agri_usages on (apup2.idusage = agri_usages.idusage)
                                                  where enqueteid = $idSurvey
                                                    and anneeencours = true
                                                    and apup2.idusage not in (3, 7)
                                                  group by codeinstallation, idexploitation) usage_autre
                                                 on (usage_autre.codeinstallation = agri_prel.codeinstallation and
                                                     usage_autre.idexploitation = ae.codeexploitation)
                                       left join mat_divers_situations as situ_pompes
                                                 on (situ_pompes.codesite = adpp.codeinstallation and
                                                     situ_pompes.typesite = 7
                                                     and
                                                     (situ_pompes.dateSituation <=
                                                      to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                      situ_pompes.dateSituation is null)
                                                     and (situ_pompes.dateFinSituation >=
                                                          to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                          situ_pompes.dateFinSituation is null)
                                                     )
                                       left join mat_divers_situations as situ_compteurs
                                                 on (situ_compteurs.codeSite = situ_pompes.id and situ_compteurs.typesite = 8
                                                     and
                                                     (situ_compteurs.dateSituation <=
                                                      to_timestamp('01/01/' || (agri_enquetes.annee), 'DD/MM/YYYY') or
                                                      situ_compteurs.dateSituation is null)
                                                     and (situ_compteurs.dateFinSituation >=
                                                          to_timestamp('01/07/' || (agri_enquetes.annee - 2), 'DD/MM/YYYY') or
                                                          situ_compteurs.dateFinSituation is null)
                                                     )
                                       left join mat_divers on (situ_compteurs.id = mat_divers.id)
                                       left join mat_comptages on (mat_divers.id = mat_comptages.codeinstallation)
                                       left join agri_repartition_exploitation_materiel aremPump
                                                 on (situ_pompes.codesite = aremPump.idelement1 and
                                                     situ_pompes.id = aremPump.idelement2 and aremPump.typelien = 1)
                                       left join agri_repartition_exploitation_materiel aremCounter
                                                 on (situ_compteurs.codesite = aremCounter.idelement1 and
                                                     situ_compteurs.id = aremCounter.idelement2 and aremCounter.typelien = 2)
                                       left join mat_chroniques premierIndex on (
                                      premierIndex.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from premierIndex.datemesure) = agri_enquetes.annee - 2
                                  )
                                       left join mat_chroniques indexJuin on (
                                      indexJuin.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexJuin.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexJuin.datemesure) = 6
                                  )
                                       left join mat_chroniques indexJuil on (
                                      indexJuil.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexJuil.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexJuil.datemesure) = 7
                                  )
                                       left join mat_chroniques indexAout on (
                                      indexAout.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexAout.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexAout.datemesure) = 8
                                  )
                                       left join mat_chroniques indexSept on (
                                      indexSept.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexSept.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexSept.datemesure) = 9
                                  )
                                       left join mat_chroniques indexOct on (
                                      indexOct.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from indexOct.datemesure) = agri_enquetes.annee - 1 and
                                      extract(month from indexOct.datemesure) = 10
                                  )
                                       left join mat_chroniques dernierIndex on (
                                      dernierIndex.idmateriel = mat_comptages.codeinstallation and
                                      extract(year from dernierIndex.datemesure) = agri_enquetes.annee - 1
                                  )
                              group by 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
                                       26, 27,
                                       28, 29, 30, 31, 32, 33, 34, 35, 36, 37, autresusages, pompe, repPump, repCounter,
                                       mat_divers.code, commentairesDecla, apup.idusageprevi, apo.profondeur,
                                       apo.perimetre_modernise, apo.prescriptions_particulieres
                              order by 4, 9)
                                 as datas
                                 left join agri_prel_volumes apv
                                           on (apv.codeinstallation = datas.codeinstallation and
                                               apv.idexploitation = datas.codeexploitation and
                                               apv.idusageprevi = datas.idusageprevi and
                                               apv.anneedemande = datas.annee)
                        group by enquete, annee, codeexploitation, codification, nomIntervenant, siretIntervenant, typeStructure,
                                 datas.codeinstallation, identifiant, codeCommune,
                                 nomCommune, localisation, parcelle_Cadastre, parcelle, section, bv, idUGE, nomUGE, idSousUGE,
                                 nomSousUGE, aquifere, x, y, typeprojection, typePrelevement, naturePrelevement,
                                 volumedemandeannuel, statutActuel,
                                 statutEnquete, volirrigannuel, datas.idusageprevi, volirrigetiage, volantigel, volautre,
                                 autresusages, commentairesDecla, profondeur, perimetre_modernise, prescriptions_particulieres
                        order by 3, 7) as datasSummed
                           left join (select r.codeinstallation,
                                             string_agg(distinct r.identifiant, ', ') ids,
                                             string_agg(distinct art.nom, ', ')       typesRetenues,
                                             sum(r.capacite)                          sum
                                      from agri_prel_reservoirs r
                                               left join agri_retenues_types art on (art.id = r.typereservoir)
                                      group by r.codeinstallation) apr on (datasSummed.codeinstallation = apr.codeinstallation)
                  group by enquete, annee, codification, codeexploitation, nomIntervenant, siretIntervenant, typeStructure,
                           datasSummed.codeinstallation, datasSummed.identifiant, codeCommune,
                           nomCommune, localisation, parcelle_Cadastre, parcelle, section, bv, idUGE, nomUGE, idSousUGE, nomSousUGE,
                           aquifere,
                           x, y, typeprojection, typePrelevement, naturePrelevement, volumedemandeannuel,
                           statutActuel, statutEnquete, volirrigannuel, volirrigetiage, volantigel, volautre,
                           autresusages, materielsPremier, materielsJuin, materielsJuil, materielsAout, materielsSept, materielsOct,
                           materielsDernier, premierIndex, indexJuin, indexJuil, indexAout, indexSept, indexOct, dernierIndex,
                           commentairesDecla, apr.ids, apr.typesRetenues, apr.sum,
                           pompes, repPumps, repCounters, profondeur, perimetre_modernise, prescriptions_particulieres
                  order by 4, 7) datasBis
                     left join agri_prel_volumes apv
                               on (apv.idexploitation = datasBis.codeexploitation and
                                   apv.codeinstallation = datasBis.codeinstallation and
                                   apv.anneedemande = datasBis.annee)
            group by enquete, annee, codification, nomIntervenant, siretIntervenant, typeStructure, datasBis.identifiant,
                     codeCommune,
                     nomCommune,
                     localisation, parcelle_Cadastre, parcelle, section, bv, idUGE, nomUGE, idSousUGE, nomSousUGE, aquifere, x, y,
                     typeprojection, typePrelevement, naturePrelevement, volumedemandeannuel,
                     statutActuel, statutEnquete, volirrigannuel, volirrigetiage, volantigel, volautre,
                     autresusages, materielsPremier, materielsJuin, materielsJuil, materielsAout, materielsSept, materielsOct,
                     materielsDernier, premierIndex, indexJuin, indexJuil, indexAout, indexSept, indexOct, dernierIndex,
                     commentairesDecla,
                     pompes, repPumps, repCounters, retenuesID, retenuesTypes, retenue, apv.anneedemande, profondeur,
                     perimetre_modernise, prescriptions_particulieres;""".as(ExportSurveyUsagesReal.parser.*)
    }

    // The outermost select has no order by, so rows come back in no set order; the order by
    // clauses inside the nested layers do not carry through to the result.
    data.map(_.toExportData())
  }

  /**
   * The method returns declared exploitations that have at least one used point without a usage
   * forecast for this survey.
   */
  override def getExportSurveyNoUses(idSurvey: Long): Seq[Seq[ExportedData]] = {
    // This is a plain "%" because the query writes ' #$pourcent', so a progress of 75 prints as
    // "75 %".
    val pourcent = "%"
    // annee_enquete is a scalar subquery on agri_enquetes, so every row shows the same year, or
    // null when no survey has this id. The commune is the manager's commune, taken from
    // i.codecommune, not a point's commune. Grouping uses the exploitation, its code, the
    // manager's name, the commune and the progress, so all used points of one exploitation
    // collapse into a single row. The outer select has no order by, and the inner order by 2 does
    // not carry through, so rows come back in no set order. A declaration with a null step still
    // passes the final filter and prints as "0 %".
    val data = database.withConnection { implicit c =>
      // A point counts as used when adpp.codeetat = 1 for this survey. It counts as having usages
      // when a forecast for the same installation and exploitation exists with anneeencours false
      // or null. count(distinct) ignores the nulls from the left join, so a point with no forecast
      // adds nothing to nbPointsAvecUsages. For example, 3 used points of which 1 has usages gives
      // nbPointsSansUsages = 2. An exploitation appears only when that difference is above zero
      // and it has a declaration for the survey. in ($idSurvey) binds a single value, so it acts
      // as equality. avancement is computed as a number and only gets " %" appended in the outer
      // select, so 75 prints "75 %".
      SQL"""select ID_Usager_OUGC_84,
                        Nom_Usager_OUGC_84,
                        Code_INSEE_Commune,
                        Nom_Commune,
                        (select annee from agri_enquetes where id = $idSurvey) as annee_enquete,
                        avancement || ' #$pourcent' as avancement,
                        nbPointsUtilisés,
                        nbPointsUtilisés - nbPointsAvecUsages as nbPointsSansUsages
                 from (select ae.codeexploitation,
                              ae.codification as ID_Usager_OUGC_84,
                              i.nom as Nom_Usager_OUGC_84,
                              c.codecommune as Code_INSEE_Commune,
                              c.nom as Nom_Commune,
                              (coalesce(ad.derniereetape, 0) * 100) / 4 as avancement,
                              count(distinct adpp.codeinstallation) nbPointsUtilisés,
                              count(distinct apup.codeinstallation) nbPointsAvecUsages
                       from agri_declarations_pt_prel adpp
                                left join agri_exploitations ae on (adpp.codeexploitation = ae.codeexploitation)
                                left join agri_declarations ad on (ad.codeexploitation = ae.codeexploitation and ad.enqueteid in ($idSurvey))
                                left join intervenants i on (ae.codegestionnaire = i.codeintervenant)
                                left join communes c on (c.codecommune = i.codecommune)
                                left join agri_prel_usages_previ apup on (apup.codeinstallation = adpp.codeinstallation and
                                                                          apup.idexploitation = adpp.codeexploitation and
                                                                          apup.anneeencours is not true and
                                                                          apup.enqueteid in ($idSurvey))
                       where adpp.codeetat = 1
                         and adpp.enqueteid in ($idSurvey)
                       group by 1, 2, 3, 4, 5, 6
                       order by 2) as datas
                 where nbPointsUtilisés - nbPointsAvecUsages > 0
                   and datas.codeexploitation in (select ad.codeexploitation from agri_declarations ad where ad.enqueteid in ($idSurvey));""".as(ExportSurveyNoUses.parser.*)
    }

    // Each parsed row becomes one Seq[ExportedData]. When no exploitation qualifies, the method
    // returns an empty Seq.
    data.map(_.toExportData())
  }
}
