/*
 * Builds quality operations with their analyses in two queries sharing the same station and
 * operation-date filters, then joins them in memory. Operations come first, ordered by date,
 * station and operation. Analyses are grouped into a map keyed by (qualitometer, operation) and
 * attached to each operation; an operation with no analyses gets an empty list.
 */
package fr.belrabex.daeau.quality

import anorm._
import fr.belrabex.daeau.quality.chronicAnalysis.QualityFilter
import fr.belrabex.daeau.quality.operation.PrettyOperation
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormQualityDao @Inject()(implicit database: Database) extends QualityDao {

  override def getPrettyOperations(filter: QualityFilter): Seq[PrettyOperation] =
    // A filter list set to an empty Seq matches nothing, so the method returns at once instead of
    // sending in (); None means no filter on that field.
    if (filter.stations.exists(_.isEmpty) || filter.parameters.exists(_.isEmpty)) Seq()
    else database.withConnection { implicit c =>
      val stations = if (filter.stations.isDefined) " and qpo.codequalitometre in ({stations})" else ""
      // Start and end are always bound, as None when unset, so the ::timestamp is null tests open
      // that side. Stations and parameters are bound only when defined, the same condition that
      // adds their fragments.
      val params = Seq[NamedParameter]("start" -> filter.startDate.map(_.toDate), "end" -> filter.endDate.map(_.toDate)) ++
        filter.stations.map(s => NamedParameter("stations", s)) ++ filter.parameters.map(p => NamedParameter("parameters", p))
      val operations = SQL(s"""select qpo.codequalitometre, qpo.codeoperation, qpo.datedebut, qpo.codeproducteur,
              qp.identifiant as codepoint, qp.nom as nompoint
            from qualitometres_points_operations qpo
              left join qualitometres_points qp on qp.codequalitometre = qpo.codequalitometre and qp.codepoint = qpo.codepoint
            where qpo.datedebut is not null $stations
              and ({start}::timestamp is null or qpo.datedebut >= {start})
              and ({end}::timestamp is null or qpo.datedebut <= {end})
            order by qpo.datedebut, qpo.codequalitometre, qpo.codeoperation""")
        .on(params: _*).as(PrettyOperation.operationParser.*)
      // The join to operations makes the date filter apply to the operation's start date, not to
      // the analysis date. Fraction and place fall back to the sample's main ones through
      // coalesce.
      val analyses = SQL(s"""select cha.codequalitometre, cha.codeoperation, cha.codelabo, cha.dateanalyse, cha.codeparametre,
              cha.resultat, cha.codeunite, p.codesupportprincipal as codesupport,
              coalesce(cha.codefraction, p.codefractionprincipal) as codefraction, cha.coderemarque, cha.statutmesure,
              cha.codequalification, coalesce(cha.codelieu, p.codelieuprincipal) as codelieu, cha.limitedetection,
              cha.limitequantification
            from chroniques_analyses cha
              join qualitometres_points_operations qpo on qpo.codequalitometre = cha.codequalitometre and qpo.codeoperation = cha.codeoperation
              left join prelevements p on p.codequalitometre = cha.codequalitometre and p.numprelevement = cha.numprelevement
                and p.codeoperation = cha.codeoperation
            where qpo.datedebut is not null $stations
              ${if (filter.parameters.isDefined) " and cha.codeparametre in ({parameters})" else ""}
              and ({start}::timestamp is null or qpo.datedebut >= {start})
              and ({end}::timestamp is null or qpo.datedebut <= {end})
            order by cha.codeparametre, cha.numanalyse""")
        .on(params: _*).as(PrettyOperation.analysisParser.*)
        .groupBy(a => (a.qualitometer, a.operation))
      // The result keeps the operations' order. Within a group, analyses keep the query's
      // parameter and analysis-number order, since groupBy preserves order inside each group.
      operations.map { case (operation, pointCode, pointName) =>
        PrettyOperation(operation, pointCode, pointName, analyses.getOrElse((operation.qualitometer, operation.id), Seq()))
      }
    }
}
