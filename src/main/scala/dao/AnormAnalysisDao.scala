/*
 * Reads and writes water-quality analyses with Anorm. Some methods query the shared tables of
 * samples, operations and analysis chronicles. They build their SQL by appending filter fragments
 * to a string: some values are bound as named parameters, and others are spliced in as text. Other
 * methods use one table per station, named by analysisTableName, which insert creates on first use
 * through createTableIfNotPresent. Both searchAnalysis variants run one query per station inside a
 * transaction and wrap each query in a savepoint. A failing station then yields no rows while the
 * other stations still return theirs.
 */
package dao

import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.itf.AnalysisDao
import domain.output.IndicatorResultOutput
import fr.belrabex.daeau.quality.domain.input.SearchAnalysisInput
import fr.belrabex.daeau.quality.domain.output.SearchAnalysisOutput
import fr.belrabex.daeau.quality.model.QualitometerLight
import fr.belrabex.daeau.quality.model.Qualitometer
import fr.belrabex.daeau.quality.domain.SearchAnalysisResult
import fr.belrabex.daeau.export.ExportedData
import fr.belrabex.utils.{DateUtil, StringUtil}
import model.Analysis
import qesout.model.{ExportQesoutAnalysisOutput, ExportQesoutSampleOutput}
import play.api.db.Database
import controllers.fileExport.researchExport.CsvQualityExportResult
import util.AbstractDao

import scala.util.{Failure, Success, Try}

/**
  * Anorm implementation of AnalysisDao
  * @param database database used for the queries
  */
class AnormAnalysisDao @Inject() (implicit database: Database) extends AnalysisDao {

  /**
   * Lists the samples of the qualitometer whose codebss equals qualitometer, with producer,
   * sampler and support details, ordered by sample number. The date bounds are formatted as
   * yyyy-MM-dd and compared with the sample start date. The producer code is compared with the
   * operation's producer.
   */
  override def export_qesout_prelevements(criterias : SearchAnalysisInput, qualitometer:String, campaignIds: Option[Seq[Int]]) : Seq[ExportQesoutSampleOutput] =  database.withTransaction { implicit connection  =>

    // request collects extra where clauses, each starting with " and ". This lets them follow the
    // fixed conditions when inserted as raw text through #$.
    var request = ""
    if (criterias.startDate.isDefined)
      request += s" and p.datedebut >= CAST('${criterias.startDate.get.toString("yyyy-MM-dd")}' AS DATE)"
    if (criterias.endDate.isDefined)
      request += s" and p.datedebut <= CAST('${criterias.endDate.get.toString("yyyy-MM-dd")}' AS DATE)"
    if (criterias.producer.isDefined)
      request += s" and qpo.codeproducteur = ${criterias.producer.get}"

    var campaignJoins = "";

    // The campaign filter needs both the join on campagnes_sites and the where clauses. An absent
    // or empty list adds neither, so no campaign restriction applies.
    if (campaignIds.isDefined && campaignIds.get.nonEmpty) {
      request += s" and cpn_sites.codecampagne IN (${StringUtil.inList(campaignIds.get)})"
      request += " and cpn_sites.codesite = qpo.codequalitometre and cpn_sites.typestation = 3"
      campaignJoins += " left join campagnes_sites cpn_sites on cpn_sites.codecampagne = qpo.codecampagne"
    }

      // #$ inserts text as it stands, while $ binds a value. In this query only qualitometer is
      // bound, and the join and filter strings are pasted in.
      SQL"""  select  p.numprelevement,
                     p.datedebut,
                     p.heuredebut,
                     p.referenceproducteurprincipal  ,
                     i.siret as siret_producteur,
                     i.codesandre as sandre_producteur,
                     i.nom as nom_producteur ,
                     i2.siret as siret_preleveur,
                     i2.codesandre as sandre_preleveur,
                     sup.code as code_support,
                     sup.nom as lbl_support,
                     p.codeoperation,
                     p.codesupportprincipal,
                      q.prof_debut,
                    q.prof_fin
                     from
                      prelevements p   left join analyses_supports sup on sup.code= p.codesupportprincipal ,
                      qualitometres_points_operations qpo #$campaignJoins
                      left join   intervenants i on i.codeintervenant = qpo.codeproducteur 
                      left join   intervenants i2 on i2.codeintervenant = qpo.codepreleveur  ,
                     qualitometres q
                    where
                       p.codequalitometre=q.codequalitometre
                        and p.codequalitometre =qpo.codequalitometre
                       and p.codeoperation =qpo.codeoperation
                     and q.codebss= $qualitometer
                     #$request
                       order by p.numprelevement asc
                  """.as(ExportQesoutSampleOutput.parser.*)

    }

  /**
   * Lists the analyses of one sample (numprelevement = prel) of the qualitometer with this
   * codebss. Each row carries the labels of its unit, parameter, method, fraction, support and
   * laboratory, and is ordered by analysis number.
   */
  override def export_qesout_analyses(prel:Int, qualitometer:String, campaignIds: Option[Seq[Int]]) : Seq[ExportQesoutAnalysisOutput] =  database.withTransaction { implicit connection  =>

    var campaignWhere = "";
    var campaignJoins = "";

    // Uses the same campaign join and where split as export_qesout_prelevements, with the two
    // parts kept in separate strings.
    if (campaignIds.isDefined && campaignIds.get.nonEmpty) {
      campaignWhere += s" and cpn_sites.codecampagne IN (${StringUtil.inList(campaignIds.get)})"
      campaignWhere += " and cpn_sites.codesite = qpo.codequalitometre and cpn_sites.typestation = 3"
      campaignJoins += " left join campagnes_sites cpn_sites on cpn_sites.codecampagne = qpo.codecampagne"
    }

    // The qualification falls back to the operation's qualification and then to '4'. The measure
    // status falls back to the operation's status and then to '1'. The fraction falls back to the
    // sample's main fraction. Both a.dateanalyse and a.statutmesure also appear in the select
    // list.
    SQL"""
                    select
                a.numanalyse,
                a.dateanalyse,
                a.dateanalyse,
                qpo.codeproducteur,
                a.codelabo,
                ii.siret as siret_labo,
                ii.nom as lbl_labo,
                a.accreditation,
                a.resultat,
                a.codeparametre,
                ap.nom as lbl_parametre,
                a.codeunite,
                au.nom as lbl_unite,
                a.coderemarque,
                a.codelieu,
                a.codedifficulte,
                a.statutmesure,
                qp.profdebut,
                qp.proffin,
                coalesce(a.codequalification, qpo.qualification::varchar(1), '4') as codequalification,
                m.code as codemethode,
                m.nom as lbl_methode,
                coalesce(a.codefraction, p.codefractionprincipal) as codefraction,
                af.nom as lbl_fraction,
                p.codemethodefractionprincipal,
                mf.nom as lbl_methodefraction,
                p.codesupportprincipal as codesupport,
                sup.nom as lbl_support,
                coalesce(a.statutmesure, qpo.statut::varchar(1), '1') as statutmesure,
                a.commentaireanalyse,
                a.commentaireresultat,
                a.numechantillon,
                a.incertitudeanalytique,
                a.codesolvant,
                a.resultatref,
                a.limitequantification,
                a.limitedetection,
                a.seuilsaturation,
                a.volumefiltre,
                qpo.codeproducteur::integer as codeproducteurprincipal,
                qp.identifiant as codepoint,
                qp.nom as nompoint,
                q.prof_debut,
                q.prof_fin,
                ii.codesandre as sandre_labo,
                iii.siret as siret_producer,
                iii.codesandre as sandre_producer,
                au.symbole
            from
                chroniques_analyses  a
                    left join analyses_unites au on au.code = a.codeunite
                    left join analyses_parametres ap on ap.code = a.codeparametre
                    left join analyses_fractions af   on af.code = a.codefraction
                    left join methodes m  on m.code =a.codemethode
                    left join   intervenants ii on ii.codeintervenant = a.codelabo,
                qualitometres q,
                prelevements p left join   intervenants i on i.codeintervenant = p.codeproducteurprincipal
                               left join analyses_supports sup on sup.code= p.codesupportprincipal
                               left join analyses_fractions mf   on mf.code = p.codemethodefractionprincipal,
                qualitometres_points_operations qpo
                    left join qualitometres_points qp on qpo.codequalitometre = qp.codequalitometre
                    and qp.codepoint = qpo.codepoint
                    left join   intervenants iii on iii.codeintervenant = qpo.codeproducteur
                    #$campaignJoins
            where
                    a.numprelevement = $prel
              and  a.codeQualitometre = (select codequalitometre from qualitometres where codebss = $qualitometer )
              and  a.numprelevement = p.numprelevement
              and p.codequalitometre=q.codequalitometre
              and  qpo.codeoperation = p.codeoperation
              and a.codequalitometre =q.codequalitometre
              and a.codequalitometre = qpo.codequalitometre
              and q.codebss= $qualitometer
              #$campaignWhere
            order by  numanalyse asc
                            """.as(ExportQesoutAnalysisOutput.parser.*)

  }

  /**
   * Searches analyses across the requested stations in two steps. A first query with only the date
   * clauses keeps the stations that have operations in range. The remaining filters are then
   * appended, and one query per kept station runs, each row paired with its QualitometerLight.
   */
  override def searchAnalysis(criterias: SearchAnalysisInput, qualitometers: Seq[QualitometerLight]) : Seq[SearchAnalysisOutput] = database.withTransaction { implicit connection =>

    // request holds where fragments, tables holds extra from entries, and params holds the values
    // bound to the {name} placeholders in request.
    var request = ""
    var tables = ""
    var params = Seq.empty[NamedParameter]

   //Date de début
    if(criterias.startDate.isDefined)
      request += s" and p.datedebut >= CAST('${criterias.startDate.get.toString("yyyy-MM-dd")}' AS DATE)"
    else
      // Without a start date, a fixed far-past bound is used, so the clause is always present. The
      // end date is handled the same way with a far-future bound.
      request += s" and p.datedebut >= CAST('1900-01-01' as DATE)"

    //Date de fin
    if(criterias.endDate.isDefined)
      request += s" and p.datedebut <= CAST('${criterias.endDate.get.toString("yyyy-MM-dd")}' AS DATE)"
    else
      request += s" and p.datedebut <= CAST('3000-12-31' as DATE)"

    // Stations
    val idsFound : Seq[Double] =
      // With no stations, idsFound is empty and the method returns an empty result without any
      // analysis query.
      if(criterias.stations.isEmpty)
        Seq()
      else
        // Runs while request still holds only the two date clauses, which is why the other filters
        // are appended afterwards. In this query, p is the alias of
        // qualitometres_points_operations.
        SQL"SELECT DISTINCT p.codequalitometre FROM qualitometres_points_operations p WHERE p.codequalitometre IN (${criterias.stations}) #$request".as(scalar[Double].*)

    // Parameter
    if (criterias.parameter.isDefined) {
      // A single parameter takes precedence over the list, and the list is used only when
      // non-empty. Units, producers and laboratories follow the same rule.
      request += " and a.codeparametre = {parameter}"
      params :+= NamedParameter("parameter", criterias.parameter.get)
    } else if (criterias.parameters.isDefined && criterias.parameters.get.nonEmpty) {
      request += " and a.codeparametre IN ({parameters})"
      params :+= NamedParameter("parameters", criterias.parameters.get)
    }

    //Group de parametres
    if(criterias.groupCode.isDefined)
      // Keeps parameters whose most specific group code, the first non-null of codeusagegroupe5
      // down to codeusagegroupe, equals groupCode. The code is spliced into the text.
      request += "and a.codeparametre in (select codeparamete from analyses_parametres_groupes where coalesce(codeusagegroupe5, codeusagegroupe4, codeusagegroupe3, codeusagegroupe2, codeusagegroupe) = " + criterias.groupCode.get + ")"

    //Producer
    if (criterias.producer.isDefined) {
      val producerCode = criterias.producer.get.toString
      // A producer matches the sample's main producer, the operation's producer or the analysis
      // producer. For a list, the codes are joined by commas, so 12 and 15 give in (12,15).
      request += s" and (p.codeproducteurprincipal = $producerCode or qpo.codeproducteur = $producerCode or a.codeproducteur=$producerCode)"
    } else if (criterias.producers.isDefined && criterias.producers.get.nonEmpty) {
      val producersCode = criterias.producers.get.mkString(",")
      request += s" and (p.codeproducteurprincipal in ($producersCode) or qpo.codeproducteur in ($producersCode) or a.codeproducteur in ($producersCode))"
    }

    //laboratory
    if (criterias.laboratory.isDefined) {
      val laboratoryCode = criterias.laboratory.get.toString
      // A laboratory matches the sample's main laboratory or the analysis laboratory.
      request += s" and (p.codelaboprincipal = $laboratoryCode or a.codelabo = $laboratoryCode)"
    } else if (criterias.laboratories.isDefined && criterias.laboratories.get.nonEmpty) {
      val laboratoriesCode = criterias.laboratories.get.mkString(",")
      request += s" and (p.codelaboprincipal in ($laboratoriesCode) or a.codelabo in ($laboratoriesCode))"
    }

    // Qualification
    if (criterias.qualification.isDefined) {
      request += " and a.codequalification = {qualification}"
      params :+= NamedParameter("qualification", criterias.qualification.get)
    }

    // Status
    if (criterias.status.isDefined) {
      request += " and a.statutmesure = {status}"
      params :+= NamedParameter("status", criterias.status.get)
    }

    // Selected Results
    if(criterias.selectionResults.isDefined)
      // A present but empty selection still filters, matching only rows whose parameter code is
      // the text 'NULL'. An absent selection adds no filter.
      if(criterias.selectionResults.get.isEmpty)
        request += s" and a.codeparametre in ('NULL')"
      else {
        request += " and a.codeparametre in ({selectionResults})"
        params :+= NamedParameter("selectionResults", criterias.selectionResults.get)
      }

    // Support
    if(criterias.support.isDefined) {
      // When the sample has no main support, the operation's biological support is compared with
      // the spliced value. Otherwise, the sample's main support is compared with the bound
      // {support}.
      request += s" and (case when p.codesupportprincipal is null then qpo.supportbiologique=${criterias.support.get} else p.codesupportprincipal={support} end)"
      params :+= NamedParameter("support", criterias.support.get)
    }

    // Unit
    if (criterias.unit.isDefined) {
      request += " and a.codeunite = {unit}"
      params :+= NamedParameter("unit", criterias.unit.get)
    } else if (criterias.units.isDefined && criterias.units.get.nonEmpty) {
      request += " and a.codeunite in ({units})"
      params :+= NamedParameter("units", criterias.units.get)
    }

    // Method
    if(criterias.method.isDefined) {
        request += " and qpo.protocolebiologique = {method}"
        params :+= NamedParameter("method", criterias.method.get)
    }

    // Point
    if(criterias.point.isDefined) {
      request += " and qp.identifiant = {point}"
      params :+= NamedParameter("point", criterias.point.get)
    }

    // Network
    if(criterias.network.isDefined) {
      // The network filter adds the operation-device table to the from list. It ties that table to
      // both the operation and the station before comparing the device code.
      tables += ", qualitometres_points_operations_dispositifs qpod"
      request += " and p.codeoperation = qpod.codeoperation and a.codequalitometre = qpod.codequalitometre and qpod.codedispositif = {network}"
      params :+= NamedParameter("network", criterias.network.get)
    }

    // Control of Quantification
    if (criterias.quantificationControl.isDefined && criterias.quantificationControl.get)
      // The listed remark codes are excluded only when quantificationControl is true. Absent and
      // false behave the same.
      request += " and a.coderemarque not in ('2', '3', '5', '7', '10')"

    // Only ids returned by the station query that also appear in qualitometers produce a query.
    // Other ids give no rows.
    idsFound.flatMap { id =>
      qualitometers.find(_.id == id) match {
        case Some(qualitometer) =>
          // The savepoint lets one failing station roll back only its own query, so the
          // transaction stays usable for the following stations.
          val save = connection.setSavepoint()

          // tables and request are spliced as text, and their {name} placeholders are bound
          // through on. qualitometerCode is appended to params for each station, so the shared
          // list is not changed.
          Try(SQL(s"""
                                select
                                    a.numanalyse,
                                    a.numprelevement,
                                    a.codequalitometre,
                                    a.dateanalyse,
                                    a.dateanalyse heureanalyse,
                                    qpo.codeproducteur,
                                    a.codelabo,
                                    a.accreditation,
                                    a.resultat,
                                    a.codeparametre,
                                    a.codeunite,
                                    a.coderemarque,
                                    coalesce(a.codelieu, p.codelieuprincipal) as codelieu,
                                    a.codedifficulte,
                                    coalesce(a.codequalification, qpo.qualification::varchar(1), '4') as codequalification,
                                    a.codemethode,
                                    coalesce(a.codefraction, p.codefractionprincipal) as codefraction,
                                    p.codemethodefractionprincipal codemethodefraction,
                                    p.codesupportprincipal as codesupport,
                                    coalesce(a.statutmesure, qpo.statut::varchar(1), '1') as statutmesure,
                                    a.commentaireanalyse,
                                    a.commentaireresultat,
                                    a.numechantillon,
                                    a.incertitudeanalytique,
                                    a.codesolvant,
                                    a.resultatref,
                                    a.limitequantification,
                                    a.limitedetection,
                                    a.seuilsaturation,
                                    a.volumefiltre,
                                    p.numoperation,
                                    p.datedebut,
                                    coalesce(qpo.codeproducteur, p.codeproducteurprincipal)::integer as codeproducteurprincipal,
                                    qpo.codepreleveur,
                                    p.codeoperation,
                                    p.codesupportprincipal,
                                    qp.identifiant as codepoint,
                                    qp.nom as nompoint
                                from
                                    chroniques_analyses  a,
                                    prelevements p,
                                    qualitometres q,
                                    qualitometres_points_operations qpo
                                        left join qualitometres_points qp on qpo.codequalitometre = qp.codequalitometre
                                        and qp.codepoint = qpo.codepoint
                                    $tables
                                where
                                    a.codeQualitometre = (select codequalitometre from qualitometres where codebss = {qualitometerCode} )
                                    and a.numprelevement = p.numprelevement
                                    and p.codequalitometre=q.codequalitometre
                                    and p.codeoperation = qpo.codeoperation
                                    and a.codequalitometre = qpo.codequalitometre
                                    and q.codebss={qualitometerCode}
                                    $request
                            """).on(params :+ NamedParameter("qualitometerCode", qualitometer.code): _*).as(SearchAnalysisResult.parser.*)) match {
              // The error is printed and the station contributes no rows.
              case Failure(exception) => print(exception)
                connection.rollback(save);
                Seq()
              // Each result row is wrapped with its station in a SearchAnalysisOutput.
              case Success(res) => connection.releaseSavepoint(save)
                res.map(analysis => new SearchAnalysisOutput(analysis, qualitometer))
            }
        case None => Seq()
      }
    }
  }

  /**
   * Builds CSV rows of analyses for the chosen stations, with labels for the town, laboratory,
   * parameter, unit, support, fraction, remark, producer and sampler. Each result becomes a
   * Seq[ExportedData] through toExport. With no stations, the method returns empty without
   * querying.
   */
  override def exportAnalysisCSV(criterias: SearchAnalysisInput) : Seq[Seq[ExportedData]] = database.withConnection { implicit connection =>
      // Stations
      if (criterias.stations.isEmpty)
        Seq()
      else {
        // The station list is spliced with StringUtil.inList and opens the where clause, so it has
        // no leading " and ". Every later fragment starts with one.
        var request: String = s"cha.codequalitometre in (${StringUtil.inList(criterias.stations)})"
        var joins: String = ""
        var params = Seq.empty[NamedParameter]

        // Start Date
        if (criterias.startDate.isDefined)
          request += s" and p.datedebut >= ${DateUtil.getPostgreDate(criterias.startDate.get.withTimeAtStartOfDay())}"

        // End date
        if (criterias.endDate.isDefined)
          // The end date goes through DateUtil.setMaxDay before formatting, while the start date
          // is taken at the start of its day.
          request += s" and p.datedebut <= ${DateUtil.getPostgreDate(DateUtil.setMaxDay(criterias.endDate.get))}"

      // Parameter
      if (criterias.parameter.isDefined) {
        request += " and cha.codeparametre = {parameter}"
        params :+= NamedParameter("parameter", criterias.parameter.get)
      } else if (criterias.parameters.isDefined && criterias.parameters.get.nonEmpty) {
        request += " and cha.codeparametre IN ({parameters})"
        params :+= NamedParameter("parameters", criterias.parameters.get)
      }

      //Group de parametres
      if(criterias.groupCode.isDefined)
        request += "and cha.codeparametre in (select codeparamete from analyses_parametres_groupes where coalesce(codeusagegroupe5, codeusagegroupe4, codeusagegroupe3, codeusagegroupe2, codeusagegroupe) = " + criterias.groupCode.get + ")"

      //Producer
      if (criterias.producer.isDefined)
        // Unlike searchAnalysis, the analysis producer is not compared here, only the sample's and
        // the operation's producers.
        request += s" and (p.codeproducteurprincipal = ${criterias.producer.get} or qpo.codeproducteur = ${criterias.producer.get})"
      else if (criterias.producers.isDefined && criterias.producers.get.nonEmpty)
        request += s" and (p.codeproducteurprincipal in (${criterias.producers.get.mkString(",")}) or qpo.codeproducteur in (${criterias.producers.get.mkString(",")}))"

      //laboratory
      if (criterias.laboratory.isDefined)
        request += s" and (p.codelaboprincipal = ${criterias.laboratory.get} or cha.codelabo = ${criterias.laboratory.get})"
      else if (criterias.laboratories.isDefined && criterias.laboratories.get.nonEmpty)
        request += s" and (p.codelaboprincipal in (${criterias.laboratories.get.mkString(",")}) or cha.codelabo in (${criterias.laboratories.get.mkString(",")}))"

      // Qualification
      if (criterias.qualification.isDefined) {
        request += " and cha.codequalification = {qualification}"
        params :+= NamedParameter("qualification", criterias.qualification.get)
      }

      // Status
      if (criterias.status.isDefined) {
        request += " and cha.statutmesure = {status}"
        params :+= NamedParameter("status", criterias.status.get)
      }

      // Selected Results
      if(criterias.selectionResults.isDefined)
        if(criterias.selectionResults.get.isEmpty)
          request += s" and cha.codeparametre in ('NULL')"
        else {
          request += " and cha.codeparametre in ({selectionResults})"
          params :+= NamedParameter("selectionResults", criterias.selectionResults.get)
        }

      // Support
      if(criterias.support.isDefined) {
        // Here either the operation's support or the sample's support matches. In searchAnalysis,
        // the operation's support is checked only when the sample has none.
        request += s" and (qpo.supportbiologique=${criterias.support.get} or p.codesupportprincipal={support})"
        params :+= NamedParameter("support", criterias.support.get)
      }

      // Unit
      if (criterias.unit.isDefined) {
        request += " and cha.codeunite = {unit}"
        params :+= NamedParameter("unit", criterias.unit.get)
      } else if (criterias.units.isDefined && criterias.units.get.nonEmpty) {
        request += " and cha.codeunite in ({units})"
        params :+= NamedParameter("units", criterias.units.get)
      }

      // Method
      if(criterias.method.isDefined) {
        request += " and qpo.protocolebiologique = {method}"
        params :+= NamedParameter("method", criterias.method.get)
      }

      // Point
      if(criterias.point.isDefined) {
        request += " and qp.identifiant = {point}"
        params :+= NamedParameter("point", criterias.point.get)
      }

      // Network
      if(criterias.network.isDefined) {
        // lqr is joined further down only when this clause is present.
        request += s" and lqr.codereseau = ${criterias.network.get}"
      }

      // Control of Quantification
      if (criterias.quantificationControl.isDefined && criterias.quantificationControl.get)
        request += " and cha.coderemarque not in ('2', '3', '5', '7', '10')"

      // Campaigns
      if(criterias.campaign.isDefined){
       // A campaign restricts both the operations and the parameters to those listed for it in
       // campagnes_parametres.
       request += s" and qpo.codecampagne = ${criterias.campaign.get}"
       request += s" and cha.codeparametre in (select cp.codeparametre from campagnes_parametres cp where cp.codecampagne = ${criterias.campaign.get})"
      }

      // The network filter needs the network link table
      if(request.contains(" lqr.")){
         joins += " left join lien_qualito_reseaux lqr on cha.codequalitometre = lqr.codequalitometre"
      }

      println(request)
      // codebss is prefixed with a single quote character through the '''' literal. Town names and
      // remark labels come from the database functions gettownname and getsandrelabel. The
      // department is the first two characters of the town code. Rows with a null or empty
      // parameter code are dropped.
      SQL(s"""
                  select
                    '''' || q.codebss codebss,
                    gettownname(q.codecommune) commune,
                    q.nom,
                    to_char(p.datedebut, 'DD/MM/YYYY HH24:MI:SS') dateprlv,
                    coalesce(qp.nom, 'Eau') lieuprlv,
                    laboInt.nom labo,
                    to_char(cha.dateanalyse, 'DD/MM/YYYY HH24:MI:SS') date_analyse,
                    cha.codeparametre::integer,
                    param.nom,
                    cha.resultat,
                    cha.codeunite,
                    u.nom,
                    qpo.supportbiologique,
                    sup.nom,
                    cha.codefraction,
                    fra.nom,
                    cha.coderemarque,
                    getsandrelabel('ANALYSES.CODEREMARQUE', cha.coderemarque::integer) remarque,
                    null conformite,
                    cha.statutmesure,
                    cha.codequalification,
                    intProd.nom producteur,
                    intPrel.nom preleveur,
                    cha.codelieu,
                    null hydroecoregion,
                    null bassinversant,
                    q.x,
                    q.y,
                    q.typeprojection,
                    cha.limitedetection,
                    cha.limitequantification,
                    null limdetectiondefaut,
                    null limquantifdefaut,
                    SUBSTRING(q.codecommune, 1, 2) departement
            from chroniques_analyses cha
                     left join (select codequalitometre, codebss, codecommune, nom, x, y, typeprojection from qualitometres) q on q.codequalitometre = cha.codequalitometre
                     left join (select codequalitometre, supportbiologique, codeoperation, codeproducteur, codepreleveur, codepoint, protocolebiologique, codecampagne from qualitometres_points_operations) qpo on qpo.codequalitometre = cha.codequalitometre and qpo.codeoperation = cha.codeoperation
                     left join (select codequalitometre, numprelevement, datedebut, codeproducteurprincipal, codelaboprincipal, codesupportprincipal from prelevements) p on p.codequalitometre = cha.codequalitometre and p.numprelevement = cha.numprelevement and p.codequalitometre = qpo.codequalitometre
                     left join (select codeintervenant, coalesce(mnemonique, nom) nom from intervenants) laboInt on laboInt.codeintervenant = cha.codelabo
                     left join (select codeintervenant, coalesce(mnemonique, nom) nom from intervenants) intProd on intProd.codeintervenant = qpo.codeproducteur
                     left join (select codeintervenant, coalesce(mnemonique, nom) nom from intervenants) intPrel on intPrel.codeintervenant = qpo.codepreleveur
                     left join (select code, nom from analyses_parametres) param on param.code = cha.codeparametre
                     left join (select code, nom from analyses_unites) u on u.code = cha.codeunite
                     left join (select code, nom from analyses_supports) sup on sup.code = qpo.supportbiologique::varchar
                     left join (select code, nom from analyses_fractions) fra on fra.code = cha.codefraction
                     left join (select codequalitometre, codepoint, identifiant, nom from qualitometres_points) qp on qp.codequalitometre = cha.codequalitometre and qp.codepoint = qpo.codepoint
                     $joins
            where $request and cha.codeparametre notnull and cha.codeparametre != ''
               """).on(params: _*).as(CsvQualityExportResult.parser.*).map(res => res.toExport)
      }
  }

  /**
   * Appends analyses to the station's own table, creating it first if needed, and numbers them
   * from the current maximum plus one. With a maximum of 40, three analyses get 41, 42 and 43. An
   * empty sequence does nothing.
   */
  override def insert(code : String, analysisSeq : Seq[Analysis]): Unit = {
    if(!analysisSeq.isEmpty) {
      createTableIfNotPresent(code)
      database.withConnection { implicit c =>
        // coalesce turns the maximum of an empty table into 0, so the first id is 1. PostgreSQL
        // labels the unnamed expression coalesce, which is what the parser reads.
        var idAnalysis = SQL("select coalesce(max(numanalyse),0) from " + analysisTableName(code)).as(double("coalesce").single) + 1
        // BatchSql takes the first parameter set apart from the rest. The head gets idAnalysis,
        // and each tail element increments it before use, so the numbers follow list order.
        // Columns of the created table that are not in this list, such as volumefiltre or
        // profdebut, stay null.
        BatchSql(
          AbstractDao.getStringInsert(analysisTableName(code),
            List("numanalyse", "numprelevement", "codequalitometre", "dateanalyse", "heureanalyse", "codeproducteur",
              "codelabo", "accreditation", "resultat", "codeparametre", "codeunite", "coderemarque", "codelieu",
              "codedifficulte", "codequalification", "codemethode", "codefraction", "codemethodefraction", "codesupport",
              "statutmesure", "commentaireanalyse", "commentaireresultat", "numechantillon", "incertitudeanalytique",
              "codesolvant", "resultatref", "limitequantification", "limitedetection", "seuilsaturation")),
          getNamedParameter(analysisSeq.head, idAnalysis),
          analysisSeq.tail.map(analysis => {
            idAnalysis += 1
            getNamedParameter(analysis, idAnalysis)
          }): _*
        ).execute()
      }
    }
  }

  /**
   * Returns the quoted table name for a station code: lower-cased with the root locale, with any
   * double quote doubled. Code ABC gives the identifier "analyses_abc". Because the name is
   * quoted, it matches the lower-case table exactly.
   */
  private def analysisTableName(code: String): String =
    "\"analyses_" + code.toLowerCase(java.util.Locale.ROOT).replace("\"", "\"\"") + "\""

  /**
   * Builds one row of named values whose names match the column list in insert. The analysis date
   * and hour are converted with toDate, and absent ones stay None.
   */
  private def getNamedParameter(analysis : Analysis, idAnalysis : Double) = {
    val analysisDate = analysis.analysisDate match {
      case Some(date) => Some(date.toDate)
      case _ => None
    }
    val analysisHour = analysis.analysisHour match {
      case Some(hour) => Some(hour.toDate)
      case _ => None
    }
    Seq[NamedParameter](
      "numanalyse" -> idAnalysis,
      "numprelevement" -> analysis.prelevementId,
      "codequalitometre" -> analysis.qualitometerId,
      "dateanalyse" -> analysisDate,
      "heureanalyse" -> analysisHour,
      "codeproducteur" -> analysis.producer,
      "codelabo" -> analysis.labo,
      "accreditation" -> analysis.accreditation,
      "resultat" -> analysis.result,
      "codeparametre" -> analysis.parameter,
      "codeunite" -> analysis.unit,
      "coderemarque" -> analysis.remark,
      "codelieu" -> analysis.location,
      "codedifficulte" -> analysis.trouble,
      "codequalification" -> analysis.qualification,
      "codemethode" -> analysis.method,
      "codefraction" -> analysis.fraction,
      "codemethodefraction" -> analysis.methodFraction,
      "codesupport" -> analysis.support,
      "statutmesure" -> analysis.status,
      "commentaireanalyse" -> analysis.analysisComment,
      "commentaireresultat" -> analysis.resultComment,
      "numechantillon" -> analysis.specimen,
      "incertitudeanalytique" -> analysis.uncertainty,
      "codesolvant" -> analysis.solvent,
      "resultatref" -> analysis.refResult,
      "limitequantification" -> analysis.quantitationLimit,
      "limitedetection" -> analysis.detectionLimit,
      "seuilsaturation" -> analysis.saturationThreshold
    )
  }

  /**
   * Probes the table with a select, and any failure of that select leads to CREATE TABLE. Most
   * codes are short varchar columns, and numbers and ids are real.
   */
  override protected def createTableIfNotPresent(code: String) {
    database.withConnection { implicit c =>
      if (Try {
        SQL"""select * from #${analysisTableName(code)}""".execute
      }.toOption.isEmpty) {
        SQL(
          "CREATE TABLE " + analysisTableName(code) + "(numanalyse real,  numprelevement real," +
            "codequalitometre real,  dateanalyse timestamp without time zone, " +
              " heureanalyse timestamp without time zone,  codeproducteur real,  referenceproducteur character varying(100)," +
              "  codelabo real,  numlabo character varying(20),  referencelabo character varying(100), " +
              " accreditation character varying(1),  resultat real,  codeparametre character varying(5), " +
              " codeunite character varying(5),  coderemarque character varying(2),  codelieu character varying(1), " +
              " codedifficulte character varying(1),  codequalification character varying(1),  codemethode character varying(5), " +
              " codefraction character varying(5),  codemethodefraction character varying(5),  codesupport character varying(5), " +
              " statutmesure character varying(1),  commentaireanalyse text,  commentaireresultat text, " +
              " numechantillon integer,  incertitudeanalytique real,  codesolvant character varying(5),  " +
              "methodeextraction character varying(5),  rendementextraction real,  volumefiltre real,  coderesponsable integer, " +
              " resultatref real,  limitequantification real,  limitedetection real,seuilsaturation real,  " +
              "numoperation character varying(5),  numdossier character varying(5),  profdebut real,  proffin real)"
        ).execute
      }
    }
  }

  /**
   * Concatenates the rows of every station's table in the given order. A station whose table
   * cannot be read adds nothing, because None flattens to no elements.
   */
  override def getAll(stationsBss: Seq[String]): Seq[Analysis] = database.withConnection { implicit c =>
    stationsBss.flatMap(bss => {
      try {
        SQL"""select * from #${analysisTableName(bss)}""".as(Analysis.parser.*)
      } catch {
        case ex: Throwable => None
      }
    })
  }

  /**
   * Returns empty when the table is missing or the read fails in any way.
   */
  override def getByStation(stationsBss: String): Seq[Analysis] = database.withConnection { implicit c =>
    try {
      SQL"""select * from #${analysisTableName(stationsBss)}""".as(Analysis.parser.*)
    } catch {
      case ex: Throwable => Seq()
    }
  }

  /**
   * Same as above, limited to the analyses of one sample.
   */
  override def getByStation(stationsBss: String, sampleId: Double): Seq[Analysis] = database.withConnection { implicit c =>
    try {
      SQL"""select * from #${analysisTableName(stationsBss)} where numprelevement=$sampleId""".as(Analysis.parser.*)
    } catch {
      case ex: Throwable => Seq()
    }
  }

  /**
   * Unlike getByStation, errors are not caught. singleOpt throws when several rows share both ids.
   */
  override def get(stationsBss: String, analysisId: Double, sampleId: Double) = database.withConnection { implicit c =>
    SQL"""select * from #${analysisTableName(stationsBss)} where numanalyse=$analysisId and numprelevement=$sampleId""".as(Analysis.parser.singleOpt)
  }

  /**
    * Retrieve the ids of the qualitometers having analyses on one of the given parameters
    * @param qualitometers Qualitometers to search
    * @param codes Parameter codes to search
    * @return Ids of the matching qualitometers
    */
  override def getStationByParameters(qualitometers: Seq[Qualitometer], codes: Seq[String]): Seq[Double] = {
    // Lists the tables whose name starts with analyses_, apart from the listed reference tables,
    // and strips the prefix to get station codes. In LIKE, the underscore stands for any one
    // character.
    val likeTable = "analyses_%"
    val analyses = database.withConnection { implicit c =>
      SQL"""
                 SELECT table_name FROM information_schema.tables
                 WHERE table_name like '#$likeTable'
                 and table_name not in ('analyses_controles','analyses_fractions','analyses_supports'
                 ,'analyses_parametres_selections','analyses_seuils','analyses_parametres'
                 ,'analyses_parametres_selections_titre','analyses_unites','analyzes_seuils_stations')
            """.as(scalar[String].*)
    }.map(tableName => tableName.stripPrefix("analyses_"))
    // Each code is quoted and its inner quotes are doubled, so 1340 and O'x give '1340','O''x'.
    val codesAsString = codes.map(m => s"'${m.replace("'", "''")}'").mkString(",")

    database.withConnection { implicit c =>
      // Only stations whose lower-cased code has a table are counted. The counts run on a parallel
      // collection, all on the one connection c.
      qualitometers.filter (qualitometer => analyses.contains(qualitometer.code.toLowerCase)).par.flatMap (qualitometer => {
        val analysisTable = analysisTableName(qualitometer.code)
        val count = SQL"""
                     select count(*) from #$analysisTable where codeparametre in (#$codesAsString)
                    """.as(scalar[Int].single)

        // A station is kept when at least one of its rows has one of the codes. .seq turns the
        // parallel result back into a sequential one.
        count match {
          case 0 => None
          case _ => Some(qualitometer.id)
        }
      }).seq
    }
  }

  /**
   * singleOpt throws when a sample has several analyses of the parameter.
   */
  override def getAnalysis(sampleId: Double, parameterCode: String, stationsBss: String) = database.withConnection { implicit c =>
  SQL"""select * from #${analysisTableName(stationsBss)} where numprelevement=$sampleId and codeparametre=$parameterCode"""
    .as(Analysis.parser.singleOpt)
}

  /**
   * For each parameter, returns the rows of the table whose sample start date equals the latest
   * start date among station id's samples of that parameter. Several rows come back when they
   * share that date. Any error is printed and the whole result becomes empty.
   */
  override def getIndicatorResults(id: Int, code: String, parameters: Seq[Int]): Seq[IndicatorResultOutput] = {
    database.withTransaction { implicit c =>
      try {
        parameters.flatMap { parameter =>
          SQL"""select a.codequalitometre, codeparametre, resultat, codeunite, coderemarque, b.datedebut from #${analysisTableName(code)} a, prelevements b where a.codeparametre=${parameter.toString} and a.numprelevement = b.numprelevement and b.codequalitometre = a.codequalitometre and b.datedebut = (
                             select max(d.datedebut) from #${analysisTableName(code)} c, prelevements d where c.codeparametre=${parameter.toString} and c.codequalitometre=$id and c.numprelevement = d.numprelevement and d.codequalitometre = c.codequalitometre
                             )
                           """.as(IndicatorResultOutput.parser.*)
        }
      } catch {
        case ex: Throwable =>  print(ex); Seq()
      }
    }
  }

  /**
   * Variant over the per-station tables that splices every filter as text, with single quotes
   * doubled. Stations are looked up by codebss in qualitometers instead of being pre-filtered by a
   * query.
   */
  override def searchAnalysis(criterias: domain.input.SearchAnalysisInput, qualitometers: Seq[Qualitometer]) : Seq[domain.output.SearchAnalysisOutput] = {
    database.withTransaction { implicit c =>
      var request = ""
      var tables = ""
      if(criterias.startDate.isDefined) {
        request += " and b.datedebut >= CAST('" + criterias.startDate.get.toString("yyyy-MM-dd") + "' AS DATE)"
      } else {
        request += " and b.datedebut >= CAST('1900-01-01' as DATE)"
      }
      if(criterias.endDate.isDefined) {
        request += " and b.datedebut <= CAST('" + criterias.endDate.get.toString("yyyy-MM-dd") + "' AS DATE)"
      } else {
        request += " and b.datedebut <= CAST('3000-12-31' as DATE)"
      }
      if(criterias.parameter.isDefined) {
        // Doubling single quotes keeps a value such as O'x inside one literal, 'O''x'. The other
        // text filters below use the same rule.
        request += " and a.codeparametre = '" + criterias.parameter.get.replace("'", "''") + "'"
      }
      if(criterias.producer.isDefined) {
        val producerCode = criterias.producer.get.toString
        // Producer and laboratory codes are spliced unquoted, as their toString.
        request += " and (b.codeproducteurprincipal = " + producerCode + " or qpo.codeproducteur = " + producerCode + ")"
      }
      if(criterias.laboratory.isDefined) {
        val laboratoryCode = criterias.laboratory.get.toString
        request += " and (b.codelaboprincipal = " + laboratoryCode + " or a.codelabo = " + laboratoryCode + ")"
      }
      if(criterias.qualification.isDefined) {
        request += " and a.codequalification = '" + criterias.qualification.get.replace("'", "''") + "'"
      }
      if(criterias.status.isDefined) {
        request += " and a.statutmesure = '" + criterias.status.get.replace("'", "''") + "'"
      }
      if(criterias.selectionResults.isDefined) {
        if(criterias.selectionResults.get.isEmpty)
          request += " and a.codeparametre in ('NULL')"
        else
          request += " and a.codeparametre in ('" + criterias.selectionResults.get.map(_.replace("'", "''")).mkString("','") + "')"
      }
      if(criterias.support.isDefined) {
        // The support matches either the analysis support or the sample's main support.
        request += " and (a.codesupport = '" + criterias.support.get.replace("'", "''") + "' or b.codesupportprincipal = '" + criterias.support.get.replace("'", "''") + "')"
      }
      if(criterias.unit.isDefined) {
        request += " and a.codeunite = '" + criterias.unit.get.replace("'", "''") + "'"
      }
      if(criterias.method.isDefined) {
        request += " and qpo.protocolebiologique = '" + criterias.method.get.replace("'", "''") + "'"
      }
      if(criterias.network.isDefined) {
        // The device table is aliased n here, not qpod as in the other searchAnalysis.
        tables += ", qualitometres_points_operations_dispositifs n"
        request += " and b.codeoperation = n.codeoperation and a.codequalitometre = n.codequalitometre" +
          " and n.codedispositif = '" + criterias.network.get.replace("'", "''") + "'"
      }
      if(criterias.quantificationControl.isDefined && criterias.quantificationControl.get) {
        request += " and a.coderemarque not in ('2', '3', '5', '7', '10')"
      }

      // A requested station missing from qualitometers gives no rows. Each found station runs
      // under its own savepoint, as in the other searchAnalysis.
      criterias.stations.flatMap(bssCode => {
        val found = qualitometers.find(_.code == bssCode)

        found match {
          case Some(qualitometer) =>
            val save = c.setSavepoint()
            Try {
              // The tables string is glued right after qpo and request after the last condition.
              // Each fragment therefore starts with ", " or " and ".
              SQL"""select a.*, b.datedebut, b.codeproducteurprincipal, b.codeoperation, b.codesupportprincipal from #${analysisTableName(bssCode)} a, prelevements b, qualitometres q, qualitometres_points_operations qpo#$tables where a.numprelevement = b.numprelevement and b.codequalitometre=q.codequalitometre and b.codeoperation = qpo.codeoperation and a.codequalitometre = qpo.codequalitometre and q.codebss=$bssCode#$request""".as(domain.SearchAnalysisResult.parser.*)
            } match {
              // The error is printed, the query is rolled back to the savepoint, and the station
              // yields nothing.
              case Failure(exception) => print(exception); c.rollback(save); Seq()
              case Success(res) =>
                c.releaseSavepoint(save)
                res.map(analysis => domain.output.SearchAnalysisOutput(analysis, qualitometer))
            }
          case None => Seq()
        }
      })
    }
  }
}
