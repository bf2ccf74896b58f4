/*
 * Reads, for one STEP installation code, the establishments linked to it through the basin link
 * tables, along with their theoretical emissions, measured analyses and pollutant declarations.
 * Each method runs a single Anorm SQL query on the connection supplied by the caller and maps
 * every row with the parser of the matching model object. The methods share no state and can be
 * called in any order. The connection's lifecycle belongs to the caller.
 */
package controllers.exportTmp.STEPFlow

import java.sql.Connection
import javax.inject.Inject

import controllers.exportTmp.STEPFlow.model._
import fr.belrabex.utils.StringUtil._
import anorm._

/**
 * Has no constructor dependencies, so the injector can build it with an empty constructor.
 */
class AnormSTEPFlowDao @Inject() () extends STEPFlowDao {
  /**
   * Returns one row per establishment–basin pair for the STEP, or an empty Seq when nothing
   * matches. The inner joins through the link and basin tables drop sites that are not attached to
   * that STEP. The left joins to communes, activities and code lexicons keep a site whose labels
   * are missing, and return nulls for those labels.
   */
  override def get_Etablissements(STEP: Int)(implicit c: Connection): Seq[Flow_Etablissements] = {
    // Only keeps sites that have type 1, a SIRET, a status other than '1' and no end date or one
    // at or after the fixed cutoff. The category label uses the site's own category and falls back
    // to the activity's category. Because the basin columns are selected, distinct still returns
    // two rows for a site linked to two basins of the same STEP. Rows are sorted by category
    // label, commune name, then establishment name. $STEP is bound as a statement parameter, not
    // spliced into the text.
    SQL"""
            select distinct LEX_Categories.libelle, communes.nom, aep_installations.nom, siret, communes.codecommune ,
            inst_sites_indus.codeactivite, inst_activites.libelle, conventionDeversement, LEX_Effectifs.libelle, icpe, aep_installations.x, aep_installations.y,
            step.identifiant, step.nom , inst_sites_indus.trancheeffectif, identifiantBassin, nomBassin
            from aep_installations left join inst_sites_indus on (aep_installations.codeinstallation=inst_sites_indus.codeinstallation)
            left join communes on (aep_installations.codecommune=communes.codecommune)
            left join inst_activites on (inst_sites_indus.codeactivite=inst_activites.codeactivite)
            left join codes_sandre LEX_Categories on (LEX_Categories.code=COALESCE(inst_sites_indus.categorieActivite, inst_activites.categorieActivite) and (LEX_Categories.champ='ACTIVITES.CATEGORIE' or LEX_Categories.champ is null))
            left join codes_sandre LEX_Effectifs on (inst_sites_indus.trancheeffectif=LEX_Effectifs.code and (LEX_Effectifs.champ='SITE_INDUS.EFFECTIF' or LEX_Effectifs.champ is null))
            inner join INST_step_bassins_etablissements liens_Bassins on (inst_sites_indus.codeinstallation=Liens_Bassins.codeInstallation)
            inner join INST_step_bassins Bassins on (liens_bassins.idBassin=Bassins.idBassin)
            inner join aep_installations step on (bassins.codeinstallation=step.codeinstallation)
            where aep_installations.typeinstallation=1
            and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>='01/01/2018')
            and siret is not null
            and step.codeinstallation=$STEP
            order by 1,2,3
             """.as(Flow_Etablissements.parser.*)
  }

  /**
   * Unions two complementary selections of per-company and per-employee daily flows, limited to
   * the given parameter codes and to sites whose link row has codestep = STEP. The first branch,
   * labelled 'Industrie', takes category 1 or ICPE or discharge convention or any declaration. The
   * second branch takes the rest and uses 'is distinct from' and 'is not true' so that null flags
   * land there. For example, a site with a null category and null flags gets 'Assimilés
   * domestique'. A category value outside 1 to 5 gets a null label. sourcedonnees 0 maps to
   * 'RSDE', and any other value, null included, maps to 'BDREP'. Rows whose flows are both zero
   * are dropped. The union removes exact duplicates, and results are sorted by SIRET then
   * parameter code.
   */
  override def get_Emissions_Theo(STEP: Int, parameters: Seq[String])(implicit c: Connection): Seq[Flow_Emissions_Theo] = {
    // the parameter codes are bound by anorm as a list of values
    SQL"""
            select siret, trancheeffectif, 'Industrie', case when sourcedonnees=0 then 'RSDE' else 'BDREP' end sourcedonnees,
            inst_activites_emissions.codeparametre, analyses_parametres.nom, fluxkgjourentreprise, fluxkgjouremploye
            from inst_activites_emissions
            inner join analyses_parametres on (inst_activites_emissions.codeParametre=analyses_parametres.code)
            inner join inst_sites_indus on (inst_activites_emissions.codeActivite=inst_sites_indus.codeActivite )
            inner join aep_installations on (aep_installations.codeInstallation=inst_sites_indus.codeinstallation and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>='01/01/2018'))
            inner join inst_step_bassins_etablissements Liens_Bassins on (inst_sites_indus.codeinstallation=Liens_Bassins.codeInstallation)
            left join inst_activites activite on (activite.codeactivite = inst_activites_emissions.codeactivite)
            where (COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) = 1
            or (
                inst_sites_indus.icpe
                or inst_sites_indus.conventiondeversement
                or exists (select codeinstallation from inst_activites_declarations where codeinstallation = inst_sites_indus.codeinstallation)
            ))
            and (fluxkgjourentreprise<>0 or fluxkgjouremploye <>0)
            and siret is not null
            and analyses_parametres.code in ($parameters)
            and Liens_Bassins.codestep=$STEP
            union
            select siret, trancheeffectif,
                CASE
                    WHEN COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) = 2 then 'ARTISAN'
                    WHEN COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) = 4 then 'Agriculture'
                    WHEN COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) = 5 then 'Hospitalier'
                    WHEN COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) = 3 then 'Assimilés domestique'
                    WHEN COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) is null then 'Assimilés domestique'
                END, case when sourcedonnees=0 then 'RSDE' else 'BDREP' end sourcedonnees,
            inst_activites_emissions.codeparametre, analyses_parametres.nom, fluxkgjourentreprise, fluxkgjouremploye
            from inst_activites_emissions
            inner join analyses_parametres on (inst_activites_emissions.codeParametre=analyses_parametres.code)
            inner join inst_sites_indus on (inst_activites_emissions.codeActivite=inst_sites_indus.codeActivite )
            inner join aep_installations on (aep_installations.codeInstallation=inst_sites_indus.codeinstallation and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>='01/01/2018'))
            inner join inst_step_bassins_etablissements Liens_Bassins on (inst_sites_indus.codeinstallation=Liens_Bassins.codeInstallation)
            left join inst_activites activite on (activite.codeactivite = inst_activites_emissions.codeactivite)
            where COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) is distinct from 1
            and inst_sites_indus.icpe is not true
            and inst_sites_indus.conventiondeversement is not true
            and not exists (select codeinstallation from inst_activites_declarations where codeinstallation = inst_sites_indus.codeinstallation)
            and (fluxkgjourentreprise<>0 or fluxkgjouremploye <>0)
            and siret is not null
            and analyses_parametres.code in ($parameters)
            and Liens_Bassins.codestep=$STEP
            order by 1,5
           """.as(Flow_Emissions_Theo.parser.*)
  }

  /**
   * Returns the measured analysis results of the active establishments attached to the STEP, one
   * row per analysis row. There is no SIRET filter here, so a site without a SIRET still appears.
   */
  override def get_Emissions_Conv_Etablis(STEP: Int)(implicit c: Connection): Seq[Flow_Emissions_Conv_Etablis] = {
    // The parameter table is left-joined, so a result with an unknown parameter code is kept with
    // a null long label. Rows are sorted by STEP identifier, commune code, then SIRET.
    SQL"""
            select step.identifiant, step.nom, aep_installations.codecommune codeCommune, communes.nom commune, siret, aep_installations.nom etablissement, inst_sites_indus.codeactivite, inst_activites.libelle, codeparametre, analyses_parametres.libellelong, resultat, commentaireanalyse
            from inst_analyses inner join inst_sites_indus on (inst_analyses.codeInstallation=inst_sites_indus.codeInstallation)
            inner join aep_installations on (inst_analyses.codeInstallation=aep_installations.codeInstallation  and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>='01/01/2018'))
            left join inst_activites on (inst_sites_indus.codeactivite=inst_activites.codeactivite)
            left join communes on (communes.codecommune=aep_installations.codecommune)
            inner join INST_step_bassins_etablissements liens_Bassins on (inst_sites_indus.codeinstallation=Liens_Bassins.codeInstallation)
            inner join INST_step_bassins Bassins on (liens_bassins.idBassin=Bassins.idBassin)
            inner join aep_installations step on (Bassins.codeInstallation=step.codeInstallation)
            left join analyses_parametres on (analyses_parametres.code=inst_analyses.codeparametre)
            where step.codeinstallation=$STEP
            order by 1,3,5
           """.as(Flow_Emissions_Conv_Etablis.parser.*)
  }

  /**
   * Returns the pollutant quantities and units declared by the active establishments attached to
   * the STEP. It uses the same join chain and ordering as get_Emissions_Conv_Etablis, but reads
   * the declarations table.
   */
  override def get_Declaration_Etablis(STEP: Int)(implicit c: Connection): Seq[Flow_Declaration_Etablis] = {
    // Only declarations whose year is at or after the fixed cutoff year are kept. An establishment
    // with several declarations yields one row for each.
    SQL"""
            select step.identifiant, step.nom, aep_installations.codecommune codeCommune, communes.nom commune, siret, aep_installations.nom etablissement, inst_sites_indus.codeactivite, inst_activites.libelle, polluant, quantite, unite
            from inst_activites_declarations inner join inst_sites_indus on (inst_activites_declarations.codeInstallation=inst_sites_indus.codeInstallation)
            inner join aep_installations on (inst_activites_declarations.codeInstallation=aep_installations.codeInstallation and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>='01/01/2018'))
            left join inst_activites on (inst_sites_indus.codeactivite=inst_activites.codeactivite)
            left join communes on (communes.codecommune=aep_installations.codecommune)
            inner join INST_step_bassins_etablissements liens_Bassins on (inst_sites_indus.codeinstallation=Liens_Bassins.codeInstallation)
            inner join INST_step_bassins Bassins on (liens_bassins.idBassin=Bassins.idBassin)
            inner join aep_installations step on (Bassins.codeInstallation=step.codeInstallation)
            where anneedeclaration>=2018
            and step.codeinstallation=$STEP
            order by 1,3,5
           """.as(Flow_Declaration_Etablis.parser.*)
  }

}
