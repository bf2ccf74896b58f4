/*
 * Reads installation data for exports. getInstallationsDataFull gathers one wide row per
 * installation from a list of ids, covering location, owner, withdrawal, structure, reservoir,
 * current pump and current counter details. It then turns each parsed InstallationFull into a
 * sequence of ExportedData. getStepBasins lists the industrial site details, activity labels and
 * basin of each installation linked to a given step. Both methods build their SQL with Anorm's
 * interpolator, bind the ids as parameters, and parse all rows with a '.*' parser.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.InstallationDao
import domain.edition.installation.InstallationFull
import fr.belrabex.daeau.export.ExportedData
import model.ExportStepBasins
import play.api.db.Database

/**
 * Each method borrows a connection from the injected Database for the length of its own query
 * only. No connection is kept between calls.
 */
class AnormInstallationDao @Inject()(implicit database: Database) extends InstallationDao {

  /**
   * Returns one inner sequence per result row, not per id. An id with no installation adds
   * nothing. An installation that matches several joined records adds several entries.
   */
  override def getInstallationsDataFull(ids: Seq[Int]): Seq[Seq[ExportedData]] = {
    // The '.*' parser reads every row into a list inside the block. That is why the mapping below
    // can run after the connection has been handed back.
    val installations: Seq[InstallationFull] = database.withConnection {
      // The SQL interpolator's 'as' call needs this connection as an implicit.
      implicit c =>
        // inserted as raw SQL text through '#$' below
        val pourcent: String = " %"
        // Exploitation links, pump situations (typesite 7) and counter situations (typesite 8)
        // count only when now() falls inside their dates, and a null bound is open. The counter is
        // found through the pump situation, so no current pump means no counter columns.
        // naturePrel takes its label field from typeprelevement: 1 gives the ESO list, 2 the ESU
        // list, and anything else the base list. Booleans print as 'Oui' or 'Non'. A usage of 40
        // gives '40  %', because the literal is a space followed by ' %', and a null usage stays
        // null. DISTINCT only merges rows that match in every column.
        SQL"""SELECT DISTINCT i.identifiant                                                                       code,
                             uge.nom                                                                             ugeName,
                             uge.identifiant                                                                     ugeId,
                             sous_uge.nom                                                                        sousUgeName,
                             sous_uge.identifiant                                                                sousUgeId,
                             ait.libelle                                                                         installationTypeLabel,
                             a_exploit.codification                                                              rattachement,
                             num_interloc.codification                                                           numInterlocuteur,
                             i.nom                                                                               nomPoint,
                             c_point.nom                                                                         townName,
                             i.codecommune                                                                       townCode,
                             i.localisation,
                             prel.codesandre,
                             i.x,
                             i.y,
                             getSandreLabel('PIEZOMETRES.TYPEPROJECTION', i.typeprojection::integer)             projectionLabel,
                             geo.parcelle                                    as                                  section,
                             geo.section                                     as                                  parcelle,
                             (geo.parcelle || ' ' || geo.section)            as                                  codeparcellaire,

                             proprio.nom                                                                         nomProprio,
                             c_contact.nom                                                                       townNameProprio,
                             proprio.codecommune                                                                 townCodeProprio,
                             proprio.codepostal                                                                  codepostalProprio,
                             proprio.adresse                                                                     adresseProprio,
                             proprio.complementadresse                                                           complAdresseProprio,
                             proprio.email                                                                       emailProprio,
                             proprio.telephone                                                                   telephoneProprio,
                             proprio.telephone2                                                                  telephone2Proprio,
                             proprio.telportable                                                                 telportableProprio,
                             proprio.fax                                                                         faxProprio,
                             TO_CHAR(proprio.datenaissance, 'DD/MM/YYYY')                                        datenaissanceProprio,

                             getsandrelabel('PREL_AGRI.TYPE_PRELEVEMENT', a_char.typeprelevement)                typePrel,
                             getsandrelabel(case
                                                when a_char.typeprelevement = 0 then 'PREL_AGRI.NATURE_PRELEVEMENT'
                                                when a_char.typeprelevement = 1 then 'PREL_AGRI.NATURE_PRELEVEMENT_ESO'
                                                when a_char.typeprelevement = 2 then 'PREL_AGRI.NATURE_PRELEVEMENT_ESU'
                                                else 'PREL_AGRI.NATURE_PRELEVEMENT' end, a_char.natureprelevement) naturePrel,
                             bv.nom                                                                              bassinVersant,
                             aq.libelle                                                                          aquifere,
                             e_hydro.nom                                                                         ent_hydro_name,
                             e_hydro.code_sandre                                                                 ent_hydro_id,
                             sandre_carthage.libelle                                                             bdCarthage_name,
                             sandre_carthage.codereference                                                       bdCarthage_id,
                             a_char.zre                                                                          ZRE,
                             (case when a_char.miocenezpr then 'Miocène ZPR' else '' end)                        miocene,

                             a_ouvr.perimetre_modernise,
                             a_ouvr.profondeur                                                                   profondeurOuvrage,
                             TO_CHAR(a_ouvr.daterealisation, 'DD/MM/YYYY')                                       daterealisationOuvrage,
                             TO_CHAR(a_ouvr.datedeclaration, 'DD/MM/YYYY')                                       datedeclarationOuvrage,
                             a_ouvr.numerorecepisse                                                              numerorecepisseOuvrage,
                             TO_CHAR(a_ouvr.daterecepisse, 'DD/MM/YYYY')                                         daterecepisseOuvrage,
                             (case when a_ouvr.cimentation then 'Oui' else 'Non' end)                            cimentationOuvrage,
                             (case when a_ouvr.margellebeton then 'Oui' else 'Non' end)                          margellebetonOuvrage,
                             (case when a_ouvr.teteprotection then 'Oui' else 'Non' end)                         teteprotectionOuvrage,
                             a_ouvr.hauteurmargelle                                                              hauteurMargelleOuvrage,

                             a_res.identifiant                                                                   identifiantRetenue,
                             typeretenue.nom                                                                     typeRetenue,
                             a_res.capacite                                                                      capaciteRetenue,
                             a_res.debitreprise                                                                  debitRepriseRetenue,
                             a_res.debitreserve                                                                  debitReserveRetenue,
                             getsandrelabel('PREL_AGRI.MODE_REMPLISSAGE', a_res.moderemplissage)                 modeRemplissageRetenue,
                             typeremplissage.libelle                                                             typeRemplissageRetenue,
                             perioderemplissage.libelle                                                          periodeRemplissageRetenue,
                             (a_res.pourcentageutilisation || ' #$pourcent') as                                  pourcentageUtilisationRetenue,
                             (case when a_res.retenuepartagee then 'Oui' else 'Non' end)                         retenuepartagee,
                             a_res.commentaireouvrage                                                            commentaireRetenue,

                             mat_pump.code                                                                       codePompe,
                             mat_pump_type.libelle                                                               naturePompe,
                             getsandrelabel('MAT.MOBILITE', mat_pump.codemobilite)                               catPompe,
                             sandre_pump_type.libelle                                                            typePompe,
                             mat_pump_details.debitmaxi                                                          debitMaxPompe,
                             mat_pump_details.debitfonctionnement                                                debitFoncPompe,
                             (case when mat_pump.partage then 'Oui' else 'Non' end)                              partagePompe,
                             mat_pump.commentaire                                                                commentPompe,

                             mat_counter.code                                                                    codeCompteur,
                             codif.referenceinterne,
                             mat_counter_type.libelle                                                            typeCompteur,
                             mat_counter_details.coefflecture                                                    coeffLectCompteur,
                             mat_counter_details.marque                                                          marqueCompteur,
                             mat_counter.noserie                                                                 noSerieCompteur,
                             to_char(mat_counter_details.datepose AT TIME ZONE 'Europe/Paris', 'DD/MM/YYYY')     anneePoseCompteur,
                             to_char(mat_counter_details.daterevision AT TIME ZONE 'Europe/Paris', 'DD/MM/YYYY') anneeRevCompteur,
                             (case when mat_counter.partage then 'Oui' else 'Non' end)                           partageCompteur,
                             mat_counter.commentaire                                                             commentCompteur

                      from aep_installations i
                               left join aep_uge uge on (i.codeuge = uge.codeuge)
                               left join aep_uge sous_uge on (i.codesousuge = sous_uge.codeuge)
                               left join agri_exploitations_points_prelevements aepp on (i.codeinstallation = aepp.codeinstallation AND
                                                                                         ((aepp.datedebut isnull OR aepp.datedebut <= now()) AND
                                                                                          (aepp.datefin isnull OR aepp.datefin >= now())))
                               left join agri_exploitations a_exploit on (aepp.codeexploitation = a_exploit.codeexploitation)
                               left join intervenants_codifications num_interloc
                                         on (num_interloc.codeintervenant = a_exploit.codegestionnaire AND
                                             num_interloc.typecodification = 5)
                               left join communes c_point on (i.codecommune = c_point.codecommune)
                               left join contacts proprio on (i.codeproprietaire = proprio.codecontact)
                               left join communes c_contact on (proprio.codecommune = c_contact.codecommune)
                               left join aep_installations_types ait on (i.typeinstallation = ait.typeinstallation)
                               left join lien_installations_info_geo as geo on (i.codeinstallation = geo.codeinstallation)
                               left join agri_prel as a_char on (i.codeinstallation = a_char.codeinstallation)
                               left join codes_sandre as sandre_carthage
                                         on (sandre_carthage.champ = 'BDCARTHAGE' AND sandre_carthage.code = a_char.codebdcarthage)
                               left join bassins_versants as bv on (a_char.codebv = bv.codebv)
                               left join aquiferes as aq on (a_char.codenappeaccompagnement = aq.codeaquifere)
                               left join entites_hydrogeologiques as e_hydro on (a_char.codebdlisa = e_hydro.codeentitehydro)
                               left join agri_prel_ouvrages as a_ouvr on (i.codeinstallation = a_ouvr.codeinstallation)
                               left join agri_prel_reservoirs as a_res on (i.codeinstallation = a_res.codeinstallation)
                               left join agri_retenues_types as typeretenue on (typeretenue.id = a_res.typereservoir)
                               left join codes_sandre as typeremplissage on (typeremplissage.champ = 'PREL_AGRI.TYPE_REMPLISSAGE' and
                                                                             typeremplissage.code = a_res.typeremplissage)
                               left join codes_sandre as perioderemplissage
                                         on (perioderemplissage.champ = 'PREL_AGRI.PERIODE_REMPLISSAGE' and
                                             perioderemplissage.code = a_res.perioderemplissage)
                               left join mat_divers_situations as mat_situ_pump
                                         on (i.codeinstallation = mat_situ_pump.codesite AND mat_situ_pump.typesite = 7 AND
                                             ((mat_situ_pump.datesituation isnull OR mat_situ_pump.datesituation <= now()) AND
                                              (mat_situ_pump.datefinsituation isnull OR mat_situ_pump.datefinsituation >= now())))
                               left join mat_divers as mat_pump on (mat_situ_pump.id = mat_pump.id)
                               left join mat_divers_types as mat_pump_type on (mat_pump.type = mat_pump_type.typedivers)
                               left join mat_pompes as mat_pump_details on (mat_pump.id = mat_pump_details.id)
                               left join codes_sandre as sandre_pump_type
                                         on (sandre_pump_type.champ = 'POMPES.TYPE' AND
                                             sandre_pump_type.code = mat_pump_details.typepompe)
                               left join mat_divers_situations as mat_situ_counter
                                         on (mat_situ_pump.id = mat_situ_counter.codesite AND mat_situ_counter.typesite = 8 AND
                                             ((mat_situ_counter.datesituation isnull OR mat_situ_counter.datesituation <= now()) AND
                                              (mat_situ_counter.datefinsituation isnull OR mat_situ_counter.datefinsituation >= now())))
                               left join mat_divers as mat_counter on (mat_situ_counter.id = mat_counter.id)
                               left join mat_divers_types as mat_counter_type on (mat_counter.type = mat_counter_type.typedivers)
                               left join mat_comptages as mat_counter_details on (mat_counter.id = mat_counter_details.codeinstallation)
                               left join agri_prel as prel on (prel.codeinstallation = i.codeinstallation)
							   left join mat_codifications codif on (codif.id = mat_situ_counter.id)
                               where i.codeinstallation in ($ids)
                      order by i.codecommune, townName, codeparcellaire, code;""".as(InstallationFull.parser.*)
    }
    // Keeps the SQL row order, so the export stays sorted by commune code, town name, parcel code
    // and installation code.
    installations.map(_.toExportedData)
  }

  /**
   * Lists the establishments attached to the step 'id', with one row per link in
   * inst_step_bassins_etablissements. Installations with no such link are left out because the
   * basin subquery uses an inner join.
   */
  override def getStepBasins(id: Int): Seq[ExportStepBasins] = {
    // The '.*' parser reads all rows before the connection is released. The query has no ORDER BY,
    // so row order is whatever the database returns.
    database.withConnection { implicit c =>
      // '${id}' appears twice and is bound as two separate parameters. The basin name and
      // identifier come through only when the linked basin belongs to installation 'id'. Otherwise
      // they are null but the row is still kept. internalRef joins the current references with
      // commas, for example 'A1,B2'. Here a reference counts only if its start is strictly before
      // now() and its end is at or after now(). A null start or end is open. With no current
      // reference the column is null. Each of the four activity codes is resolved on its own, so a
      // missing code leaves only its own label null.
      SQL"""
                select
                    si.siret,
                    lienInstInt.internalRef,
                    i.nom,
                    i.codecommune townCode,
                    com.nom code,
                    i.x,
                    i.y,
                    getSandreLabel('PIEZOMETRES.TYPEPROJECTION', i.typeprojection::integer) projectionLabel,
                    getSandreLabel('ANALYSES.STATUT', i.statut) statusLabel,
                    si.icpe,
                    si.conventiondeversement dischargeAgreement,
                    getSandreLabel('ACTIVITES.CATEGORIE', si.categorieactivite::integer) categoryActivity,
                    si.codeactivite activityCode,
                    act1.libelle activityLibelle,
                    si.codeactivite2 activityCode2,
                    act2.libelle activityLibelle2,
                    si.codeactivite3 activityCode3,
                    act3.libelle activityLibelle3,
                    si.codeactivite4 activityCode4,
                    act4.libelle activityLibelle4,
                    si.personnel staff,
                    si.trancheeffectif effectiveTranche,
                    basin.identifiantbassin,
                    basin.nombassin
                from aep_installations i
                    left join inst_sites_indus si on i.codeinstallation = si.codeinstallation
                    left join (select STRING_AGG(referenceinterne, ',') internalRef, codeinstallation
                        from lien_installations_intervenants
                            where (datedebut is null or datedebut < now()) and (datefin is null or datefin >= now())
                                group by codeinstallation) lienInstInt
                        on (lienInstInt.codeinstallation = i.codeinstallation)
                    left join communes com on (com.codecommune = i.codecommune)
                    left join inst_activites act1 on si.codeactivite = act1.codeactivite
                    left join inst_activites act2 on si.codeactivite2 = act2.codeactivite
                    left join inst_activites act3 on si.codeactivite3 = act3.codeactivite
                    left join inst_activites act4 on si.codeactivite4 = act4.codeactivite
                    left join codes_sandre cs on (i.typeprojection::integer = cs.code and cs.champ = 'PIEZOMETRES.TYPEPROJECTION')
                    inner join (
                        select isbe.codeinstallation, isb.identifiantbassin, isb.nombassin
                            from inst_step_bassins_etablissements isbe
                                left join inst_step_bassins isb on (isb.idbassin = isbe.idbassin and isb.codeinstallation = ${id})
                            where codestep = ${id}
                    ) basin on (basin.codeinstallation = i.codeinstallation)
               """.as(ExportStepBasins.parser.*)
    }
  }

}
