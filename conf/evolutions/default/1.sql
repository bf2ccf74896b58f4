# --- !Ups

-- referentials
CREATE TABLE parametres (
    module text,
    identifiant text,
    valeur text
);

CREATE TABLE codes_sandre (
    champ text,
    code integer,
    libelle text,
    commentaire text,
    codereference text,
    datecreation timestamp,
    datemodification timestamp,
    statut integer
);

CREATE TABLE communes (
    codecommune text PRIMARY KEY,
    nom text
);

CREATE TABLE communes_cp (
    codecommune text,
    codepostal text
);

CREATE TABLE intervenants (
    codeintervenant integer,
    nom text,
    mnemonique text,
    siret text,
    codesandre text,
    typestructure integer,
    rue text,
    complementadresse text,
    codepostal text,
    codecommune text,
    telephone text,
    telephone2 text,
    portable text,
    fax text,
    email text,
    commentaires text,
    representantlegal integer,
    datefinactivite timestamp,
    departement text
);

CREATE TABLE intervenants_codifications (
    codeintervenant integer,
    typecodification integer,
    codification text,
    datedebut timestamp,
    datefin timestamp
);

CREATE TABLE contacts (
    codecontact integer,
    civilite integer,
    nom text,
    adresse text,
    complementadresse text,
    codepostal text,
    codecommune text,
    email text,
    telephone text,
    telephone2 text,
    telportable text,
    fax text,
    datenaissance timestamp
);

CREATE TABLE cms (
    id integer,
    titre text,
    soustitre text,
    commentaire text
);

CREATE TABLE cms_documents (
    id integer,
    nom text,
    datemaj timestamp
);

CREATE TABLE bassins_versants (
    codebv integer,
    code text,
    nom text,
    superficie double precision,
    commentaire text,
    parent integer
);

CREATE TABLE aquiferes (
    codeaquifere integer,
    libelle text,
    codemargat text,
    commentaire text
);

CREATE TABLE lien_piezo_aquiferes (
    codepiezometre integer,
    codeaquifere integer
);

CREATE TABLE entites_hydrogeologiques (
    codeentitehydro integer,
    code_sandre text,
    nom text
);

CREATE TABLE masses_eaux (
    code_me text,
    libelle text,
    code_europeen text
);

CREATE TABLE reseaux (
    codereseau integer,
    libelle text,
    mnemonique text,
    codesandre text
);

-- users
CREATE TABLE utilisateurs (
    login text,
    password text,
    token text,
    codecontact integer,
    codeintervenant integer,
    isadmin text,
    datedebut timestamp,
    datefin timestamp,
    resetpassword text,
    nbessaisconnexion integer,
    datemaj timestamp
);

CREATE TABLE utilisateurs_stations (
    login text,
    identifiant text,
    typestation text
);

-- installations
CREATE TABLE aep_installations (
    codeinstallation bigint,
    identifiant text,
    nom text,
    typeinstallation integer,
    codecommune text,
    localisation text,
    x double precision,
    y double precision,
    typeprojection integer,
    codeuge integer,
    codesousuge integer,
    codeproprietaire integer,
    statut integer,
    commentaire text,
    datefin timestamp
);

CREATE TABLE aep_installations_types (
    typeinstallation integer,
    libelle text
);

CREATE TABLE aep_uge (
    codeuge integer,
    identifiant text,
    nom text
);

CREATE TABLE aep_unites_prod (
    identifiant text,
    nom text
);

CREATE TABLE aep_udi (
    identifiant text,
    nom text,
    codeinstallation bigint,
    codesecteur bigint
);

CREATE TABLE aep_secteurs (
    identifiant bigint,
    libelle text,
    commentaire text,
    x double precision,
    y double precision,
    typeprojection integer,
    codegestionnaire integer,
    modegestion integer
);

CREATE TABLE lien_stations (
    idstation text,
    typestation integer,
    idstationliee text,
    typestationliee integer,
    typelien text
);

CREATE TABLE lien_installations_info_geo (
    codeinstallation bigint,
    parcelle text,
    section text
);

CREATE TABLE lien_installations_intervenants (
    codeinstallation bigint,
    referenceinterne text,
    datedebut timestamp,
    datefin timestamp
);

CREATE TABLE inst_sites_indus (
    codeinstallation bigint,
    siret text,
    codeactivite text,
    codeactivite2 text,
    codeactivite3 text,
    codeactivite4 text,
    categorieactivite integer,
    trancheeffectif integer,
    personnel integer,
    icpe boolean,
    conventiondeversement boolean,
    statutactivite integer
);

CREATE TABLE inst_activites (
    codeactivite text,
    libelle text,
    categorieactivite integer
);

CREATE TABLE inst_activites_emissions (
    codeactivite text,
    codeparametre text,
    sourcedonnees integer,
    fluxkgjourentreprise double precision,
    fluxkgjouremploye double precision
);

CREATE TABLE inst_activites_declarations (
    codeinstallation bigint,
    polluant text,
    quantite double precision,
    unite text,
    anneedeclaration integer
);

CREATE TABLE inst_analyses (
    codeinstallation bigint,
    codeparametre text,
    resultat double precision,
    commentaireanalyse text
);

CREATE TABLE inst_step_bassins (
    idbassin integer,
    codeinstallation bigint,
    identifiantbassin text,
    nombassin text
);

CREATE TABLE inst_step_bassins_etablissements (
    idbassin integer,
    codeinstallation bigint,
    codestep bigint
);

-- equipment
CREATE TABLE mat_divers (
    id integer,
    code text,
    type integer,
    codegestionnaire integer,
    codemobilite integer,
    noserie text,
    partage boolean,
    commentaire text,
    datemaj timestamp
);

CREATE TABLE mat_divers_types (
    typedivers integer,
    libelle text
);

CREATE TABLE mat_divers_situations (
    id integer,
    codesite bigint,
    typesite integer,
    libellesite text,
    datesituation timestamp,
    datefinsituation timestamp
);

CREATE TABLE mat_pompes (
    id integer,
    debitmaxi double precision,
    debitfonctionnement double precision,
    typepompe integer
);

CREATE TABLE mat_comptages (
    codeinstallation integer,
    type integer,
    coefflecture double precision,
    marque text,
    datepose timestamp,
    daterevision timestamp,
    informatif boolean,
    impossibiliteaveree boolean,
    datedecisionagence timestamp
);

CREATE TABLE mat_chroniques (
    idmateriel bigint,
    typemateriel text,
    datemesure timestamp,
    datefin timestamp,
    mesure double precision,
    typemesure bigint
);

CREATE TABLE mat_codifications (
    id integer,
    typesite integer,
    typecodification integer,
    referenceinterne text,
    datedebut timestamp,
    datefin timestamp
);

CREATE TABLE mat_evenements (
    idmateriel integer,
    typemateriel text,
    idtype integer,
    commentaire text,
    dateevenement timestamp
);

CREATE TABLE mat_evenements_type (
    idtype integer,
    libelle text
);

CREATE TABLE mat_cles (
    codecle integer,
    libelle text
);

CREATE TABLE mat_equipements (
    idequipement integer,
    codegestionnaire integer
);

CREATE TABLE mat_equipements_situations (
    idequipementsituation integer,
    codesite integer,
    typesite integer,
    libellesite text,
    idequipement integer,
    codeetat integer,
    commentaire text,
    datesituation timestamp,
    datefinsituation timestamp,
    codecampagne integer,
    codeevenement integer,
    codegestionnaire integer
);

-- agri
CREATE TABLE agri_enquetes (
    id bigint,
    libelle text,
    annee integer,
    typeenquete integer,
    datefin timestamp,
    dateautorisation timestamp,
    codeintervenant bigint,
    idcms bigint,
    commentaires text,
    datemaj timestamp,
    loginmaj text
);

CREATE TABLE agri_exploitations (
    codeexploitation integer,
    codification text,
    codegestionnaire bigint,
    commentaires text,
    datemaj timestamp
);

CREATE TABLE agri_exploitations_points_prelevements (
    codeexploitation integer,
    codeinstallation bigint,
    codeetat integer,
    datedebut timestamp,
    datefin timestamp
);

CREATE TABLE agri_exploitations_intervenants (
    codeexploitation integer,
    codecontact integer,
    typeintervenant integer,
    datedebut timestamp,
    datefin timestamp
);

CREATE TABLE agri_exploitations_compta (
    codeexploitation integer,
    idservice integer
);

CREATE TABLE agri_exploitations_compta_variables (
    codeexploitation integer,
    idservice integer,
    datecalcul timestamp,
    quantite double precision
);

CREATE TABLE agri_compta_services (
    idservice integer,
    datedebut timestamp,
    codeproduit text,
    datemaj timestamp,
    loginmaj text
);

CREATE TABLE agri_declarations (
    id bigint,
    codeexploitation bigint,
    enqueteid bigint,
    derniereetape integer,
    commentaires text,
    statut integer,
    datemaj timestamp,
    loginmaj text
);

CREATE TABLE agri_declarations_pt_prel (
    enqueteid bigint,
    codeexploitation bigint,
    codeinstallation bigint,
    codeetat integer
);

CREATE TABLE agri_declarations_intervenants_maj (
    enqueteid bigint,
    codeexploitation bigint,
    codeintervenant integer,
    typeintervenant integer,
    nom text,
    boitelettre text,
    complementadresse text,
    rue text,
    lieudit text,
    email text,
    telephone text,
    telephone2 text,
    fax text,
    portable text,
    codecommune text,
    datedebutactivite timestamp,
    datefinactivite timestamp,
    codepostal text,
    mode text,
    siret text,
    pacage text,
    codetemp bigint,
    typecontact integer,
    codeinstallation bigint
);

CREATE TABLE agri_declarations_intervenants_roles_maj (
    enqueteid bigint,
    codeexploitation bigint,
    codeintervenant integer,
    codetemp boolean,
    typeintervenant integer,
    mode text
);

CREATE TABLE agri_declarations_intervenants_installations_maj (
    enqueteid bigint
);

CREATE TABLE agri_declarations_mat_maj (
    enqueteid bigint,
    codeinstallationrattachement bigint
);

CREATE TABLE agri_declarations_pompes_maj (
    enqueteid bigint
);

CREATE TABLE agri_declarations_comptages_maj (
    enqueteid bigint
);

CREATE TABLE agri_declarations_ouvrages_maj (
    enqueteid bigint
);

CREATE TABLE agri_declarations_reservoirs_maj (
    enqueteid bigint
);

CREATE TABLE agri_declarations_reservoirs_periodes_maj (
    enqueteid bigint
);

CREATE TABLE agri_prel (
    codeinstallation bigint,
    codesandre text,
    codebv integer,
    codebdlisa integer,
    codebdcarthage integer,
    codenappeaccompagnement integer,
    description text,
    typeprelevement integer,
    natureprelevement integer,
    secteursecheresse integer,
    zre text,
    miocenezpr boolean
);

CREATE TABLE agri_prel_ouvrages (
    codeinstallation bigint,
    profondeur double precision,
    debitreserve double precision,
    perimetre_modernise boolean,
    prescriptions_particulieres boolean,
    daterealisation timestamp,
    datedeclaration timestamp,
    numerorecepisse text,
    daterecepisse timestamp,
    cimentation boolean,
    margellebeton boolean,
    teteprotection boolean,
    hauteurmargelle double precision
);

CREATE TABLE agri_retenues_types (
    id integer,
    nom text
);

CREATE TABLE agri_prel_reservoirs (
    codeinstallation bigint,
    identifiant text,
    typereservoir integer,
    capacite double precision,
    debitreprise double precision,
    debitreserve double precision,
    moderemplissage integer,
    typeremplissage integer,
    perioderemplissage integer,
    pourcentageutilisation double precision,
    retenuepartagee boolean,
    commentaireouvrage text
);

CREATE TABLE agri_usages (
    idusage integer,
    description text,
    categorieusage integer,
    elligibilite boolean,
    typeirrigation integer
);

CREATE TABLE agri_usages_modes_irrigation (
    id integer,
    libelle text
);

CREATE TABLE agri_cultures_familles (
    idfamille bigint,
    libelle text
);

CREATE TABLE agri_cultures (
    cid bigint,
    libelle text,
    idfamille bigint
);

CREATE TABLE agri_prel_usages_previ (
    idusageprevi bigint,
    codeinstallation bigint,
    idexploitation bigint,
    enqueteid bigint,
    anneedemande integer,
    anneeencours boolean,
    idusage integer,
    idculture bigint,
    surface double precision,
    modeirrigation integer,
    typesol integer,
    profondeursol integer,
    nbrotation integer,
    sollicitation integer,
    volumedemandeannuel double precision,
    volumeetiage double precision,
    volumeajuste boolean,
    commentaires text
);

CREATE TABLE agri_prel_usages_previ_periodes (
    idusage bigint,
    idperiode integer,
    idnumeroperiode integer,
    enqueteid bigint
);

CREATE TABLE agri_prel_volumes (
    codeinstallation bigint,
    idexploitation bigint,
    idenquete bigint,
    idusageprevi bigint,
    anneedemande integer,
    debitautorisation double precision,
    volumedemande double precision,
    volumedemandeetiage double precision,
    volumeattribue double precision,
    volumeattribueetiage double precision,
    volumeautorise double precision,
    volumeautorisetiage double precision,
    loginautorisation text,
    dateautorisation timestamp
);

CREATE TABLE agri_repartition_exploitation_materiel (
    codeexploitation bigint,
    typelien integer,
    idelement1 bigint,
    idelement2 integer,
    repartition double precision
);

CREATE TABLE agri_tour_eau (
    id bigint,
    codeexploitation bigint,
    codeinstallation bigint,
    idmateriel bigint,
    jour1 text,
    jour2 text,
    jour3 text,
    jour4 text,
    jour5 text,
    jour6 text,
    jour7 text,
    commentaire text,
    idplage bigint,
    annee integer
);

CREATE TABLE agri_tour_eau_plages (
    idplage bigint,
    annee integer,
    plages text
);

CREATE TABLE agri_restrictions (
    id bigint,
    niveau integer,
    libelle text,
    description text,
    commentaire text,
    couleur text
);

CREATE TABLE evenements_agri_enquetes (
    idenquete bigint,
    numero bigint,
    dateevenement timestamp,
    commentaires text,
    type text,
    typeassocie text,
    idassocie bigint,
    datecloture timestamp,
    datemaj timestamp,
    loginmaj text,
    jobexecutionid bigint
);

CREATE TABLE agri_matrice_ref (
    cid bigint,
    departement integer,
    type_succession integer,
    mcid integer,
    iid integer,
    valeur double precision,
    UNIQUE (cid, departement, type_succession, mcid, iid)
);

-- quality
CREATE TABLE qualitometres (
    codequalitometre double precision,
    codebss text,
    nom text,
    codecommune text,
    x double precision,
    y double precision,
    typeprojection integer,
    prof_debut double precision,
    prof_fin double precision,
    designation text,
    localisation text,
    codebassinversant integer,
    codebassinversant2 integer,
    codebassinversant3 integer,
    codebassinversant4 integer,
    riviere text,
    typefr double precision,
    typequalitometre double precision,
    codecontact integer,
    altitude double precision
);

CREATE TABLE qualitometre_localisations (
    codequalitometre double precision,
    z double precision
);

CREATE TABLE qualitometres_points (
    codequalitometre double precision,
    codepoint integer,
    identifiant text,
    nom text,
    x double precision,
    y double precision,
    longeurtotale double precision,
    largeurdebit double precision,
    xamont double precision,
    yamont double precision,
    xaval double precision,
    yaval double precision,
    profdebut double precision,
    proffin double precision,
    profondeurrecommandee double precision,
    datedebut timestamp,
    datefin timestamp,
    recommendation text,
    objetprincipal text,
    commentaires text,
    code text
);

CREATE TABLE qualitometres_points_operations (
    codequalitometre double precision,
    codeoperation double precision,
    datedebut timestamp,
    heuredebut timestamp,
    datefin timestamp,
    heurefin timestamp,
    longeur double precision,
    largeurmoyenne double precision,
    interpretation text,
    qualification integer,
    statut integer,
    commentaires text,
    modeconservationprincipal text,
    modeconservationsecondaire text,
    superficiemouillee double precision,
    situationparticuliere text,
    codepoint integer,
    codedeterminateur integer,
    codeproducteur integer,
    codepreleveur integer,
    supportbiologique numeric,
    protocolebiologique text,
    vitesse double precision,
    ombrag text,
    continu text,
    commentaireresultat text,
    microprelevement text,
    saisonnalite text,
    localisation text,
    contactproducteur integer,
    contactpreleveur integer,
    contactdeterminateur integer,
    methodeanalyse text,
    accreditation text,
    bancarisationautorise text,
    codecampagne integer,
    datemaj timestamp,
    loginmaj text
);

CREATE TABLE qualitometres_points_operations_dispositifs (
    codequalitometre double precision,
    codeoperation double precision,
    codedispositif integer
);

CREATE TABLE prelevements (
    codequalitometre double precision,
    numprelevement double precision,
    codeoperation double precision,
    datedebut timestamp,
    heuredebut timestamp,
    commentaire text,
    codeproducteurprincipal double precision,
    referenceproducteurprincipal text,
    codesupportprincipal text,
    niveaupiezoavantprelevement double precision,
    representativite text,
    operateur text,
    profdebut double precision,
    proffin double precision,
    numlaboprincipal text,
    codelaboprincipal double precision,
    referencelaboprincipal text,
    codefractionprincipal text,
    codemethodefractionprincipal text,
    codelieuprincipal text,
    numoperation text
);

CREATE TABLE chroniques_analyses (
    codequalitometre double precision,
    numanalyse double precision,
    numprelevement double precision,
    codeoperation double precision,
    dateanalyse timestamp,
    codeparametre text,
    codeunite text,
    resultat double precision,
    coderemarque text,
    codelieu text,
    limitequantification double precision,
    limitedetection double precision,
    seuilsaturation double precision,
    codequalification text,
    statutmesure text,
    codefraction text,
    codemethode text,
    codelabo double precision,
    referencelabo text,
    numechantillon integer,
    accreditation text,
    codedifficulte text,
    commentaireanalyse text,
    commentaireresultat text,
    incertitudeanalytique double precision,
    codesolvant text,
    methodeextraction text,
    rendementextraction double precision,
    volumefiltre double precision,
    coderesponsable integer,
    resultatref double precision,
    codeproducteur double precision,
    jobexecutionid bigint,
    datecreation timestamp,
    datemaj timestamp,
    loginmaj text
);

CREATE TABLE analyses_parametres (
    code text,
    nom text,
    libellelong text,
    calcul text,
    codeparametrecalcule text,
    libellecourt text
);

CREATE TABLE analyses_parametres_groupes (
    codeparamete text,
    codeusagegroupe integer,
    codeusagegroupe2 integer,
    codeusagegroupe3 integer,
    codeusagegroupe4 integer,
    codeusagegroupe5 integer
);

CREATE TABLE analyses_unites (
    code text,
    nom text,
    symbole text
);

CREATE TABLE analyses_supports (
    code text,
    nom text
);

CREATE TABLE analyses_fractions (
    code text,
    nom text
);

CREATE TABLE methodes (
    code text,
    nom text
);

CREATE TABLE analyses_parametres_selections_titre (
    code text,
    nom text,
    typeliste double precision,
    codeparent text,
    defaut boolean
);

CREATE TABLE analyses_parametres_selections (
    code text,
    num integer,
    codeparametre text,
    codeunite text,
    typeliste double precision
);

CREATE TABLE campagnes (
    codecampagne integer,
    typedemande text,
    contextecodification text,
    libelle text,
    datedebutapplication text,
    datefinapplication text,
    referencemarche text,
    commentaire text,
    codeintervenant text,
    nomcontact text,
    codeprestataire text,
    codepayeur text,
    codesupport text,
    codelisteparametres text,
    typecampagne integer,
    bancarisationautorise text,
    codecontact integer,
    loginmaj text,
    datemaj timestamp
);

CREATE TABLE campagnes_sites (
    codecampagne integer,
    codesite double precision,
    typestation integer
);

CREATE TABLE campagnes_parametres (
    codecampagne integer,
    codeparametre text
);

CREATE TABLE lien_qualito_reseaux (
    codequalitometre double precision,
    codereseau integer,
    datefin timestamp
);

CREATE TABLE lien_qualito_intervenants (
    codequalitometre double precision,
    codeintervenant integer,
    referenceinterne text,
    typeintervenant integer,
    datedebut timestamp,
    datefin timestamp
);

CREATE TABLE lien_qualito_masse_eau (
    codequalitometre double precision,
    code_me text
);

CREATE TABLE lien_qualito_entite_hydro (
    codequalitometre double precision,
    codeentitehydro integer
);

-- piezometry, hydrometry, pluviometry
CREATE TABLE piezometres (
    codepiezometre integer,
    codebss text,
    nom text,
    codebassinversant integer,
    codecommune text,
    x double precision,
    y double precision,
    typeprojection integer,
    altitude double precision
);

CREATE TABLE piezometres_info_geo (
    codepiezometre integer
);

CREATE TABLE piezometre_localisations (
    codepiezometre integer,
    z double precision
);

CREATE TABLE lien_piezo_intervenants (
    codepiezometre integer,
    codeintervenant integer,
    referenceinterne text,
    typeintervenant integer,
    datedebut timestamp,
    datefin timestamp
);

CREATE TABLE lien_piezo_reseaux (
    codepiezometre integer,
    codereseau integer,
    datedebut timestamp,
    datefin timestamp
);

CREATE TABLE lien_piezo_masse_eau (
    codepiezometre integer,
    code_me text
);

CREATE TABLE modes_mesures (
    codepiezometre integer,
    datedebut timestamp,
    datefin timestamp,
    methode integer,
    periodicite integer,
    commentaires text,
    profondeurnappe double precision
);

CREATE TABLE reperes (
    codepiezometre integer,
    datedebut timestamp,
    datefin timestamp,
    hauteur double precision,
    origine integer,
    commentaires text,
    naturesystemealti integer,
    datesystemealti timestamp
);

CREATE TABLE systemes_altimetriques (
    codepiezometre integer,
    codenature integer,
    datedebut timestamp,
    datefin timestamp,
    altitude double precision,
    systemealtimetrique integer,
    modeobtention integer,
    commentaire text
);

CREATE TABLE chroniques (
    codepiezometre integer,
    typeid integer,
    typecumul integer,
    datemesure timestamp,
    valeurmesure double precision,
    valeurngf double precision
);

CREATE TABLE chroniques_brutes (
    codepiezometre integer,
    typeid integer,
    datemesure timestamp,
    valeurmesure double precision,
    valeurngf double precision,
    cotechronique double precision,
    valeurmesurecorrigee double precision,
    valeurngfcorrigee double precision,
    modemesure integer,
    statutmesure integer,
    qualificationmesure integer,
    naturemesure integer,
    pointinitial integer,
    referencealtimetrique double precision,
    repere double precision,
    coderesponsablevalidation integer,
    codegestionnaire integer,
    codeproducteur integer,
    jobexecutionid bigint,
    datecreation timestamp,
    datemaj timestamp,
    loginmaj text
);

CREATE TABLE parametrage_data (
    id integer,
    libelle text,
    afficherdata boolean,
    warningdelai integer,
    alertesdelai integer,
    unite text,
    ordreaffichage integer,
    projet text
);

CREATE TABLE stations_hydro (
    codestation integer,
    nom text,
    codehydro text,
    codebassinversant integer,
    codebassinversant2 integer,
    code text,
    codecommune text,
    x double precision,
    y double precision,
    typeprojection integer
);

CREATE TABLE lien_hydro_intervenants (
    codestation integer,
    codeintervenant integer,
    referenceinterne text
);

CREATE TABLE pluviometres (
    codepluviometre integer,
    nom text,
    code text,
    codecommune text,
    x double precision,
    y double precision,
    typeprojection integer
);

-- functions
CREATE FUNCTION getsandrelabel(p_champ text, p_code numeric) RETURNS text AS $$
    SELECT libelle FROM codes_sandre WHERE champ = p_champ AND code = p_code ORDER BY libelle LIMIT 1
$$ LANGUAGE sql STABLE;

CREATE FUNCTION gettownname(p_codecommune text) RETURNS text AS $$
    SELECT nom FROM communes WHERE codecommune = p_codecommune ORDER BY nom LIMIT 1
$$ LANGUAGE sql STABLE;

CREATE FUNCTION f_calc_premier_index(p_idmateriel bigint, p_date timestamptz) RETURNS double precision AS $$
    SELECT mesure FROM mat_chroniques
    WHERE idmateriel = p_idmateriel AND typemesure = 2 AND datemesure >= p_date
    ORDER BY datemesure ASC LIMIT 1
$$ LANGUAGE sql STABLE;

CREATE FUNCTION f_calc_premier_index(p_idmateriel bigint, p_date timestamptz, p_mois integer) RETURNS double precision AS $$
    SELECT mesure FROM mat_chroniques
    WHERE idmateriel = p_idmateriel AND typemesure = 2
      AND datemesure <= p_date AND datemesure >= p_date - make_interval(months => p_mois)
    ORDER BY datemesure DESC LIMIT 1
$$ LANGUAGE sql STABLE;

CREATE FUNCTION f_calc_dernier_index(p_idmateriel bigint, p_date timestamptz) RETURNS double precision AS $$
    SELECT mesure FROM mat_chroniques
    WHERE idmateriel = p_idmateriel AND typemesure = 2 AND datemesure <= p_date
    ORDER BY datemesure DESC LIMIT 1
$$ LANGUAGE sql STABLE;

CREATE FUNCTION f_calc_volume_reel(p_idmateriel bigint, p_coefflecture double precision,
                                   p_debut timestamptz, p_mois_avant integer,
                                   p_fin timestamptz, p_mois_apres integer) RETURNS double precision AS $$
    SELECT CASE
               WHEN idx.premier IS NULL AND idx.dernier IS NULL AND vol.volume IS NULL THEN NULL
               ELSE coalesce((idx.dernier - idx.premier) * coalesce(p_coefflecture, 1), 0) + coalesce(vol.volume, 0)
           END
    FROM (SELECT coalesce(
                     (SELECT mesure FROM mat_chroniques
                      WHERE idmateriel = p_idmateriel AND typemesure = 2
                        AND datemesure <= p_debut AND datemesure >= p_debut - make_interval(months => p_mois_avant)
                      ORDER BY datemesure DESC LIMIT 1),
                     (SELECT mesure FROM mat_chroniques
                      WHERE idmateriel = p_idmateriel AND typemesure = 2
                        AND datemesure >= p_debut AND datemesure <= p_fin
                      ORDER BY datemesure ASC LIMIT 1)) AS premier,
                 coalesce(
                     (SELECT mesure FROM mat_chroniques
                      WHERE idmateriel = p_idmateriel AND typemesure = 2
                        AND datemesure >= p_fin AND datemesure <= p_fin + make_interval(months => p_mois_apres)
                      ORDER BY datemesure ASC LIMIT 1),
                     (SELECT mesure FROM mat_chroniques
                      WHERE idmateriel = p_idmateriel AND typemesure = 2
                        AND datemesure >= p_debut AND datemesure <= p_fin
                      ORDER BY datemesure DESC LIMIT 1)) AS dernier) idx,
         (SELECT sum(mesure) AS volume FROM mat_chroniques
          WHERE idmateriel = p_idmateriel AND typemesure = 1
            AND datemesure >= p_debut AND datemesure <= p_fin) vol
$$ LANGUAGE sql STABLE;

CREATE FUNCTION f_calc_volume_reel(p_idmateriel bigint, p_coefflecture double precision,
                                   p_debut timestamptz, p_fin timestamptz) RETURNS double precision AS $$
    SELECT f_calc_volume_reel(p_idmateriel, p_coefflecture, p_debut, 0, p_fin, 0)
$$ LANGUAGE sql STABLE;

CREATE FUNCTION f_calc_volume_repartition(p_idusageprevi bigint, p_typevolume text) RETURNS text AS $$
    -- volume, etiage, then the twelve months, joined by semicolons: the months are the detailed periods (idperiode 2) of the usage, all twelve when it has none
    SELECT round(v.volume::numeric, 2) || ';;' || round(v.etiage::numeric, 2) || ';;' ||
           (SELECT string_agg(CASE WHEN mo.nb = 0 OR m IN (SELECT idnumeroperiode FROM agri_prel_usages_previ_periodes
                                                           WHERE idusage = p_idusageprevi AND idperiode = 2)
                                   THEN round((v.volume / CASE WHEN mo.nb = 0 THEN 12 ELSE mo.nb END)::numeric, 2)
                                   ELSE 0 END::text, ';;' ORDER BY m)
            FROM generate_series(1, 12) m)
    FROM (SELECT coalesce(sum(x.volume), 0) AS volume, coalesce(sum(x.etiage), 0) AS etiage, count(x.volume) AS n
          FROM (SELECT CASE p_typevolume WHEN 'requested' THEN volumedemande
                                         WHEN 'allocated' THEN volumeattribue
                                         ELSE volumeautorise END AS volume,
                       CASE p_typevolume WHEN 'requested' THEN volumedemandeetiage
                                         WHEN 'allocated' THEN volumeattribueetiage
                                         ELSE volumeautorisetiage END AS etiage
                FROM agri_prel_volumes
                WHERE idusageprevi = p_idusageprevi) x) v,
         (SELECT count(DISTINCT idnumeroperiode) AS nb FROM agri_prel_usages_previ_periodes
          WHERE idusage = p_idusageprevi AND idperiode = 2 AND idnumeroperiode BETWEEN 1 AND 12) mo
    WHERE v.n > 0
$$ LANGUAGE sql STABLE;

CREATE FUNCTION f_calc_volume_repartition(p_idusageprevi bigint) RETURNS text AS $$
    SELECT f_calc_volume_repartition(p_idusageprevi, 'requested')
$$ LANGUAGE sql STABLE;

CREATE FUNCTION f_calculebesoin(p_idculture bigint, p_surface double precision, p_codeuge bigint,
                                p_modeirrigation integer, p_typesol integer, p_profondeursol integer,
                                p_nbrotation integer, p_sollicitation integer, p_annee integer) RETURNS double precision AS $$
    SELECT sum(ref.volumedemandeannuel) / sum(ref.surface * coalesce(ref.nbrotation, 1))
           * p_surface * coalesce(p_nbrotation, 1)
    FROM agri_prel_usages_previ ref
             INNER JOIN aep_installations ai ON (ai.codeinstallation = ref.codeinstallation)
    WHERE ref.volumeajuste IS TRUE
      AND ref.idculture = p_idculture
      AND coalesce(ai.codesousuge, ai.codeuge) = p_codeuge
      AND ref.modeirrigation IS NOT DISTINCT FROM p_modeirrigation
      AND ref.typesol IS NOT DISTINCT FROM p_typesol
      AND ref.profondeursol IS NOT DISTINCT FROM p_profondeursol
      AND ref.sollicitation IS NOT DISTINCT FROM p_sollicitation
      AND ref.anneedemande <= p_annee
      AND ref.surface > 0
      AND ref.volumedemandeannuel IS NOT NULL
    HAVING sum(ref.surface * coalesce(ref.nbrotation, 1)) > 0
$$ LANGUAGE sql STABLE;

-- jobs and installation
CREATE TABLE job_logs (
    id bigserial primary key,
    jobexecutionid bigint not null,
    date timestamp not null,
    state varchar(32),
    value text,
    code varchar(255),
    filename varchar(255)
);

CREATE TABLE parametres_installation (
    module text,
    nblicence integer
);

-- added for the DAOs written after the first commit
CREATE TABLE agri_enquetes_parametres (
    idenquete bigint,
    parametre text,
    valeur text,
    datemaj timestamp,
    loginmaj text
);

CREATE TABLE agri_exploitations_utilisateurs (
    login text,
    codeexploitation bigint,
    administrateur boolean
);

CREATE TABLE evenements_agri_exploitations (
    codeexploitation bigint,
    numero bigint,
    dateevenement timestamp,
    commentaires text,
    type text,
    datecloture timestamp,
    datemaj timestamp,
    loginmaj text
);

CREATE TABLE agri_modes_conduite (
    mcid bigint,
    libelle text
);

CREATE TABLE agri_zones (
    id bigint,
    libelle text
);

CREATE TABLE agri_indicateurs (
    iid bigint,
    libelle text
);

CREATE TABLE agri_regles_rotation (
    cid bigint,
    cidsuivante bigint
);

CREATE TABLE agri_scenarios (
    id bigint,
    libelle text
);

CREATE TABLE agri_scenarios_resultats (
    idscenario bigint,
    iid bigint,
    valeur double precision
);

CREATE TABLE aep_uge_stations (
    codeuge bigint,
    typestation integer,
    idstation bigint,
    reel boolean,
    previ boolean,
    coeffreel double precision,
    coeffprevi double precision
);

CREATE TABLE mat_batteries_types (
    id integer,
    nom text,
    fournisseur bigint,
    datemaj timestamp,
    loginmaj text
);

CREATE TABLE etats (
    codeetat integer,
    nom text,
    typeetat text
);

CREATE TABLE qualitometres_etats (
    codequalitometre double precision,
    codeetat integer,
    datedebut timestamp,
    datefin timestamp,
    valeur double precision,
    commentaire text
);

CREATE TABLE qualitometres_indices (
    codequalitometre double precision,
    codeoperation double precision,
    codeparametre double precision,
    indice double precision,
    codeunite double precision,
    resultat double precision,
    codeaccreditation double precision,
    coderemarque double precision,
    codeagrement double precision
);

CREATE TABLE qualitometres_superpositions (
    id integer,
    login text,
    nom text,
    stations double precision[],
    parametres text[]
);

CREATE TABLE qualitometres_points_operations_env (
    codequalitometre integer,
    codeoperation integer,
    codeparametre text,
    datemesure timestamp,
    resultat double precision,
    codeunite text,
    coderemarque text,
    commentaire text
);

CREATE TABLE analyses_seuils (
    codeseuil integer,
    nom text,
    typeseuil integer
);

CREATE TABLE analyses_seuils_parametres (
    codeseuil integer,
    typeseuil integer,
    codeparametre text,
    codeunite text,
    seuil1 double precision,
    seuil2 double precision,
    seuil3 double precision,
    seuil4 double precision,
    typeliste text,
    typestation text,
    typefr double precision,
    codeelement text,
    saisonnalite double precision,
    codepiscicole integer,
    classecalcium integer,
    ph double precision
);

CREATE TABLE analyses_controles (
    code integer,
    nom text
);

CREATE TABLE chroniques_hydro (
    codestation integer,
    typeid integer,
    datemesure timestamp,
    valeur double precision,
    pointinitial integer,
    statut integer,
    qualification integer
);

CREATE TABLE chroniques_pluvio (
    codepluviometre integer,
    typeid integer,
    datemesure timestamp,
    valeur double precision,
    pointinitial integer,
    statut integer,
    qualification integer
);

CREATE TABLE qesout_journal (
    codepiezometre integer PRIMARY KEY,
    datedebut timestamp NOT NULL
);

CREATE TABLE seuils_stations (
    codeseuil bigint,
    typestation text,
    codestation text,
    titre text,
    valeur double precision,
    couleur double precision,
    seuildepassement text,
    mois_01 double precision,
    mois_02 double precision,
    mois_03 double precision,
    mois_04 double precision,
    mois_05 double precision,
    mois_06 double precision,
    mois_07 double precision,
    mois_08 double precision,
    mois_09 double precision,
    mois_10 double precision,
    mois_11 double precision,
    mois_12 double precision
);

CREATE TABLE situations_cartes (
    id bigint,
    nom text,
    typestation text,
    typeindicateur text
);

CREATE TABLE situations_cartes_resultats (
    idsituation bigint,
    idstation integer,
    dateindicateur timestamp,
    couleurtendance text,
    libelletendance text,
    nomseuil text
);

CREATE TABLE mesures_generiques (
    typeobjet text,
    idobjet integer,
    typemesure text,
    datemesure timestamp,
    valeur double precision,
    valeur2 double precision,
    valeur3 double precision,
    valeur4 double precision
);

CREATE TABLE iaeau_modeles (
    idmodele bigint,
    idstation integer,
    typestation text,
    typemodele text,
    nom text
);

CREATE TABLE iaeau_mesures_calculees (
    idmodele bigint,
    idstation integer,
    typestation text,
    datemesure timestamp,
    valeur double precision
);

CREATE TABLE exports_tmp (
    id bigint,
    typeexport text,
    parametres text,
    typestation text,
    progression double precision,
    statut text,
    fichier text
);

CREATE TABLE jobs (
    id bigint,
    nom text,
    typejob text,
    login text,
    parametres text,
    idjobsuivant bigint,
    datemaj timestamp
);

CREATE TABLE jobs_chaines (
    idjob bigint,
    ordre integer,
    idjobchaine bigint
);

CREATE TABLE journal (
    datejournal timestamp,
    commentaire text,
    login text,
    fonction text,
    code text
);

# --- !Downs
DROP TABLE IF EXISTS journal;
DROP TABLE IF EXISTS jobs_chaines;
DROP TABLE IF EXISTS jobs;
DROP TABLE IF EXISTS exports_tmp;
DROP TABLE IF EXISTS iaeau_mesures_calculees;
DROP TABLE IF EXISTS iaeau_modeles;
DROP TABLE IF EXISTS mesures_generiques;
DROP TABLE IF EXISTS situations_cartes_resultats;
DROP TABLE IF EXISTS situations_cartes;
DROP TABLE IF EXISTS seuils_stations;
DROP TABLE IF EXISTS qesout_journal;
DROP TABLE IF EXISTS chroniques_pluvio;
DROP TABLE IF EXISTS chroniques_hydro;
DROP TABLE IF EXISTS analyses_controles;
DROP TABLE IF EXISTS analyses_seuils_parametres;
DROP TABLE IF EXISTS analyses_seuils;
DROP TABLE IF EXISTS qualitometres_points_operations_env;
DROP TABLE IF EXISTS qualitometres_superpositions;
DROP TABLE IF EXISTS qualitometres_indices;
DROP TABLE IF EXISTS qualitometres_etats;
DROP TABLE IF EXISTS etats;
DROP TABLE IF EXISTS mat_batteries_types;
DROP TABLE IF EXISTS aep_uge_stations;
DROP TABLE IF EXISTS agri_scenarios_resultats;
DROP TABLE IF EXISTS agri_scenarios;
DROP TABLE IF EXISTS agri_regles_rotation;
DROP TABLE IF EXISTS agri_indicateurs;
DROP TABLE IF EXISTS agri_zones;
DROP TABLE IF EXISTS agri_modes_conduite;
DROP TABLE IF EXISTS evenements_agri_exploitations;
DROP TABLE IF EXISTS agri_exploitations_utilisateurs;
DROP TABLE IF EXISTS agri_enquetes_parametres;
DROP TABLE IF EXISTS parametres_installation;
DROP TABLE IF EXISTS job_logs;

DROP FUNCTION IF EXISTS f_calculebesoin(bigint, double precision, bigint, integer, integer, integer, integer, integer, integer);
DROP FUNCTION IF EXISTS f_calc_volume_repartition(bigint);
DROP FUNCTION IF EXISTS f_calc_volume_repartition(bigint, text);
DROP FUNCTION IF EXISTS f_calc_volume_reel(bigint, double precision, timestamptz, timestamptz);
DROP FUNCTION IF EXISTS f_calc_volume_reel(bigint, double precision, timestamptz, integer, timestamptz, integer);
DROP FUNCTION IF EXISTS f_calc_dernier_index(bigint, timestamptz);
DROP FUNCTION IF EXISTS f_calc_premier_index(bigint, timestamptz, integer);
DROP FUNCTION IF EXISTS f_calc_premier_index(bigint, timestamptz);
DROP FUNCTION IF EXISTS gettownname(text);
DROP FUNCTION IF EXISTS getsandrelabel(text, numeric);

DROP TABLE IF EXISTS pluviometres;
DROP TABLE IF EXISTS lien_hydro_intervenants;
DROP TABLE IF EXISTS stations_hydro;
DROP TABLE IF EXISTS parametrage_data;
DROP TABLE IF EXISTS chroniques_brutes;
DROP TABLE IF EXISTS chroniques;
DROP TABLE IF EXISTS systemes_altimetriques;
DROP TABLE IF EXISTS reperes;
DROP TABLE IF EXISTS modes_mesures;
DROP TABLE IF EXISTS lien_piezo_masse_eau;
DROP TABLE IF EXISTS lien_piezo_reseaux;
DROP TABLE IF EXISTS lien_piezo_intervenants;
DROP TABLE IF EXISTS piezometre_localisations;
DROP TABLE IF EXISTS piezometres_info_geo;
DROP TABLE IF EXISTS piezometres;
DROP TABLE IF EXISTS lien_qualito_entite_hydro;
DROP TABLE IF EXISTS lien_qualito_masse_eau;
DROP TABLE IF EXISTS lien_qualito_intervenants;
DROP TABLE IF EXISTS lien_qualito_reseaux;
DROP TABLE IF EXISTS campagnes_parametres;
DROP TABLE IF EXISTS campagnes_sites;
DROP TABLE IF EXISTS campagnes;
DROP TABLE IF EXISTS analyses_parametres_selections;
DROP TABLE IF EXISTS analyses_parametres_selections_titre;
DROP TABLE IF EXISTS methodes;
DROP TABLE IF EXISTS analyses_fractions;
DROP TABLE IF EXISTS analyses_supports;
DROP TABLE IF EXISTS analyses_unites;
DROP TABLE IF EXISTS analyses_parametres_groupes;
DROP TABLE IF EXISTS analyses_parametres;
DROP TABLE IF EXISTS chroniques_analyses;
DROP TABLE IF EXISTS prelevements;
DROP TABLE IF EXISTS qualitometres_points_operations_dispositifs;
DROP TABLE IF EXISTS qualitometres_points_operations;
DROP TABLE IF EXISTS qualitometres_points;
DROP TABLE IF EXISTS qualitometre_localisations;
DROP TABLE IF EXISTS qualitometres;
DROP TABLE IF EXISTS agri_matrice_ref;
DROP TABLE IF EXISTS evenements_agri_enquetes;
DROP TABLE IF EXISTS agri_restrictions;
DROP TABLE IF EXISTS agri_tour_eau_plages;
DROP TABLE IF EXISTS agri_tour_eau;
DROP TABLE IF EXISTS agri_repartition_exploitation_materiel;
DROP TABLE IF EXISTS agri_prel_volumes;
DROP TABLE IF EXISTS agri_prel_usages_previ_periodes;
DROP TABLE IF EXISTS agri_prel_usages_previ;
DROP TABLE IF EXISTS agri_cultures;
DROP TABLE IF EXISTS agri_cultures_familles;
DROP TABLE IF EXISTS agri_usages_modes_irrigation;
DROP TABLE IF EXISTS agri_usages;
DROP TABLE IF EXISTS agri_prel_reservoirs;
DROP TABLE IF EXISTS agri_retenues_types;
DROP TABLE IF EXISTS agri_prel_ouvrages;
DROP TABLE IF EXISTS agri_prel;
DROP TABLE IF EXISTS agri_declarations_reservoirs_periodes_maj;
DROP TABLE IF EXISTS agri_declarations_reservoirs_maj;
DROP TABLE IF EXISTS agri_declarations_ouvrages_maj;
DROP TABLE IF EXISTS agri_declarations_comptages_maj;
DROP TABLE IF EXISTS agri_declarations_pompes_maj;
DROP TABLE IF EXISTS agri_declarations_mat_maj;
DROP TABLE IF EXISTS agri_declarations_intervenants_installations_maj;
DROP TABLE IF EXISTS agri_declarations_intervenants_roles_maj;
DROP TABLE IF EXISTS agri_declarations_intervenants_maj;
DROP TABLE IF EXISTS agri_declarations_pt_prel;
DROP TABLE IF EXISTS agri_declarations;
DROP TABLE IF EXISTS agri_compta_services;
DROP TABLE IF EXISTS agri_exploitations_compta_variables;
DROP TABLE IF EXISTS agri_exploitations_compta;
DROP TABLE IF EXISTS agri_exploitations_intervenants;
DROP TABLE IF EXISTS agri_exploitations_points_prelevements;
DROP TABLE IF EXISTS agri_exploitations;
DROP TABLE IF EXISTS agri_enquetes;
DROP TABLE IF EXISTS mat_equipements_situations;
DROP TABLE IF EXISTS mat_equipements;
DROP TABLE IF EXISTS mat_cles;
DROP TABLE IF EXISTS mat_evenements_type;
DROP TABLE IF EXISTS mat_evenements;
DROP TABLE IF EXISTS mat_codifications;
DROP TABLE IF EXISTS mat_chroniques;
DROP TABLE IF EXISTS mat_comptages;
DROP TABLE IF EXISTS mat_pompes;
DROP TABLE IF EXISTS mat_divers_situations;
DROP TABLE IF EXISTS mat_divers_types;
DROP TABLE IF EXISTS mat_divers;
DROP TABLE IF EXISTS inst_step_bassins_etablissements;
DROP TABLE IF EXISTS inst_step_bassins;
DROP TABLE IF EXISTS inst_analyses;
DROP TABLE IF EXISTS inst_activites_declarations;
DROP TABLE IF EXISTS inst_activites_emissions;
DROP TABLE IF EXISTS inst_activites;
DROP TABLE IF EXISTS inst_sites_indus;
DROP TABLE IF EXISTS lien_installations_intervenants;
DROP TABLE IF EXISTS lien_installations_info_geo;
DROP TABLE IF EXISTS lien_stations;
DROP TABLE IF EXISTS aep_secteurs;
DROP TABLE IF EXISTS aep_udi;
DROP TABLE IF EXISTS aep_unites_prod;
DROP TABLE IF EXISTS aep_uge;
DROP TABLE IF EXISTS aep_installations_types;
DROP TABLE IF EXISTS aep_installations;
DROP TABLE IF EXISTS utilisateurs_stations;
DROP TABLE IF EXISTS utilisateurs;
DROP TABLE IF EXISTS reseaux;
DROP TABLE IF EXISTS masses_eaux;
DROP TABLE IF EXISTS entites_hydrogeologiques;
DROP TABLE IF EXISTS lien_piezo_aquiferes;
DROP TABLE IF EXISTS aquiferes;
DROP TABLE IF EXISTS bassins_versants;
DROP TABLE IF EXISTS cms_documents;
DROP TABLE IF EXISTS cms;
DROP TABLE IF EXISTS contacts;
DROP TABLE IF EXISTS intervenants_codifications;
DROP TABLE IF EXISTS intervenants;
DROP TABLE IF EXISTS communes_cp;
DROP TABLE IF EXISTS communes;
DROP TABLE IF EXISTS codes_sandre;
DROP TABLE IF EXISTS parametres;
