/*
 * Reads analysis rows from the chroniques_analyses table through Anorm, narrowed by a
 * ChAnalysisFilter. getFilters turns the filter into extra WHERE conditions plus the LEFT JOINs
 * those conditions need, and getFilterParameters supplies values for the {name} placeholders among
 * them, so the two must stay in step. The full and light queries share this path and differ only
 * in column list and row parser. The pretty variants run a query, fetch parameter thresholds when
 * the filter names one, and hand both to QualityUtil.
 */
package fr.belrabex.daeau.quality.chronicAnalysis

import anorm._
import fr.belrabex.daeau.quality.threshold.ThresholdDao
import fr.belrabex.utils.{DateUtil, QualityUtil, StringUtil}
import javax.inject.Inject
import play.api.db.Database

class AnormChAnalysisDao @Inject()(implicit database : Database,
                         thresholdDao: ThresholdDao) extends ChAnalysisDao {
  /**
   * Unprefixed column names; queries turn each comma into ",cha." after a leading "cha.", so
   * "codequalitometre,numanalyse" becomes "cha.codequalitometre,cha.numanalyse".
   */
  def columns : String = "codequalitometre,numanalyse,numprelevement,codeoperation,dateanalyse,codeparametre,codeunite,resultat," +
    "coderemarque,codelieu,limitequantification,limitedetection,seuilsaturation,codequalification,statutmesure," +
    "codefraction,codemethode,codelabo,referencelabo,numechantillon,accreditation,codedifficulte,commentaireanalyse," +
    "commentaireresultat,incertitudeanalytique,codesolvant,methodeextraction,rendementextraction,volumefiltre," +
    "coderesponsable,resultatref,jobexecutionid,datecreation,datemaj,loginmaj"

  /**
   * Reduced column set selected by the light queries and read by ChAnalysisLight.parser.
   */
  def lightColumns : String = "codequalitometre,numanalyse,numprelevement,codeoperation,dateanalyse,codeparametre,codeunite," +
    "resultat,coderemarque,codelieu,limitequantification,limitedetection,seuilsaturation,codequalification," +
    "statutmesure,codefraction,codelabo,jobexecutionid,datecreation,datemaj,loginmaj"

  /**
   * Returns (wheres, joins); each condition starts with " and " so it can follow the caller's
   * "where 1=1". Joins are chosen afterwards by searching the conditions for table aliases, so a
   * new condition on another table must write its alias after a space or an opening parenthesis.
   */
  private def getFilters(filter: ChAnalysisFilter) : (String, String) = {
    var wheres : String = ""
    var joins : String = ""

    for (start <- filter.startDate)
      wheres += s" and p.datedebut >= ${DateUtil.getPostgreDate(start.withTimeAtStartOfDay)}"
    for (end <- filter.endDate)
      wheres += s" and p.datedebut <= ${DateUtil.getPostgreDate(DateUtil.setMaxDay(end))}"

    // A defined but empty list of stations, operations or parameters adds "1=0", so the query
    // returns no rows instead of ignoring that filter.
    for(ids <- filter.stations)
      if(ids.isEmpty)
        wheres += " and 1=0"
      else
        wheres += s" and cha.codequalitometre in (${StringUtil.inList(ids)})"

    for(ops <- filter.operations)
      if(ops.isEmpty)
        wheres += " and 1=0"
      else
        wheres += s" and cha.codeoperation in (${StringUtil.inList(ops)})"

    for(params <- filter.parameters)
      if(params.isEmpty)
        wheres += " and 1=0"
      else
        // The placeholder is written only for a non-empty list, matching the nonEmpty guard in
        // getFilterParameters.
        wheres += " and cha.codeparametre in ({parameters})"

    for (groupCode <- filter.groupCode)
      wheres += s" and cha.codeparametre in (select codeparamete from analyses_parametres_groupes where " +
        s"coalesce(codeusagegroupe5, codeusagegroupe4, codeusagegroupe3, codeusagegroupe2, codeusagegroupe) = $groupCode)"

    for (producer <- filter.producer)
      wheres += s" and (p.codeproducteurprincipal = $producer or qpo.codeproducteur = $producer)"

    for (labo <- filter.laboratory)
      wheres += s" and (p.codelaboprincipal = $labo or cha.codelabo = $labo)"

    // These conditions use {name} placeholders whose values getFilterParameters binds under the
    // same names.
    for (q <- filter.qualification)
      wheres += " and cha.codequalification = {qualification}"

    for (status <- filter.status)
      wheres += " and cha.statutmesure = {status}"

    for (support <- filter.support)
      wheres += " and qpo.supportbiologique={support}"

    for (unit <- filter.unit)
      wheres += " and cha.codeunite = {unit}"

    for (method <- filter.method)
      wheres += " and qpo.protocolebiologique = {method}"

    for (point <- filter.point)
      wheres += " and qp.identifiant = {point}"

    for (network <- filter.network)
      wheres += " and lqr.codereseau = {network}"

    if(filter.quantificationControl.contains(true))
      wheres += s" and cha.coderemarque not in ('2', '3', '5', '7', '10')"

    // A producer filter yields " and (p.codeproducteurprincipal = X or qpo.codeproducteur = X)",
    // which matches "(p." and " qpo.", so both prelevements and qualitometres_points_operations
    // are joined.
    if((wheres contains " p.") || (wheres contains "(p."))
      joins += " left join prelevements p on p.codequalitometre = cha.codequalitometre and p.numprelevement = cha.numprelevement" +
        " and p.codeoperation = cha.codeoperation"
    if(wheres contains " qpo.")
      joins += " left join qualitometres_points_operations qpo on qpo.codequalitometre = cha.codequalitometre and qpo.codeoperation = cha.codeoperation"
    if(wheres contains " qp.")
      joins += " left join qualitometres_points qp on cha.codequalitometre = qp.codequalitometre"
    if(wheres contains " lqr.")
      joins += " left join lien_qualito_reseaux lqr on cha.codequalitometre = lqr.codequalitometre"

    (wheres, joins)
  }

  /**
   * Adds one named value per placeholder that getFilters writes; the names and conditions here
   * must match those in getFilters.
   */
  private def getFilterParameters(filter: ChAnalysisFilter): Seq[NamedParameter] = {
    val params = Seq.newBuilder[NamedParameter]
    for (p <- filter.parameters if p.nonEmpty) params += ("parameters" -> p)
    for (q <- filter.qualification) params += ("qualification" -> q)
    for (status <- filter.status) params += ("status" -> status)
    for (support <- filter.support) params += ("support" -> support)
    for (unit <- filter.unit) params += ("unit" -> unit)
    for (method <- filter.method) params += ("method" -> method)
    for (point <- filter.point) params += ("point" -> point)
    for (network <- filter.network) params += ("network" -> network)
    params.result()
  }

  /**
   * Opens a connection from the database for this call; the WC variant takes the caller's
   * connection so it can run inside one already open.
   */
  def getAnalysis(filter: ChAnalysisFilter) : Seq[ChAnalysis] = database.withConnection { implicit c =>
    getAnalysisWC(filter)
  }

  def getAnalysisWC(filter: ChAnalysisFilter)(implicit c: java.sql.Connection): Seq[ChAnalysis] = {
    val (wheres, joins) = getFilters(filter)

    // With an empty filter, wheres and joins are empty and every row of the table is selected.
    SQL(s"select cha.${columns.replace(",", ",cha.")} from chroniques_analyses cha ${joins} where 1=1 ${wheres} ")
      .on(getFilterParameters(filter): _*)
      .as(ChAnalysis.parser.*)
  }

  override def getAnalysisLight(filter: ChAnalysisFilter): Seq[ChAnalysisLight] = database.withConnection { implicit c =>
    getAnalysisLightWC(filter)
  }

  override def getAnalysisLightWC(filter: ChAnalysisFilter)(implicit c: java.sql.Connection): Seq[ChAnalysisLight] = {
    val (wheres, joins) = getFilters(filter)

    SQL(s"select cha.${lightColumns.replace(",", ",cha.")} from chroniques_analyses cha ${joins} where 1=1 ${wheres} ")
      .on(getFilterParameters(filter): _*)
      .as(ChAnalysisLight.parser.*)
  }

  /**
   * Without a threshold in the filter, thresholds is an empty Seq, and the analyses still go to
   * QualityUtil.toPretty.
   */
  override def getPrettyAnalysis(filter: ChAnalysisFilter): Seq[PrettyAnalysis] = {
    val anaList = getAnalysis(filter)
    val thresholds = filter.threshold
      .map(th => thresholdDao.findParameterThresholds(th))
      .getOrElse(Seq())

    QualityUtil.toPretty(anaList, filter, thresholds)
  }

  /**
   * Same flow as getPrettyAnalysis, using the light rows and QualityUtil.toPrettyLight.
   */
  override def getPrettyAnalysisLight(filter: ChAnalysisFilter): Seq[PrettyAnalysisLight] = {
    val anaList = getAnalysisLight(filter)
    val thresholds = filter.threshold
      .map(th => thresholdDao.findParameterThresholds(th))
      .getOrElse(Seq())

    QualityUtil.toPrettyLight(anaList, filter, thresholds)
  }
}
