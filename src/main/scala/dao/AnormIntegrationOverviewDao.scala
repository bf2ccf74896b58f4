/*
 * Reads qualitometers, their per-qualitometer analysis tables, samples, operations and threshold
 * bounds through Anorm, and writes qualification and status back into those analysis tables. Every
 * analysis query builds its table name from a BSS code with analysisTableName and splices it in
 * with #$, while all other values are bound parameters. Reads of an analysis table are wrapped in
 * Try, so any exception, a missing table included, gives an empty Seq. updateAnalysis runs in one
 * transaction and looks up each station's BSS code before updating that station's table.
 */
package dao

import javax.inject.{Inject, Singleton}

import anorm.SqlParser._
import anorm._
import dao.itf.IntegrationOverviewDao
import domain.ThresholdFormatConformity
import domain.input.ConformityFilter
import fr.belrabex.daeau.quality.domain.input.AnalyseConformityInput
import fr.belrabex.daeau.quality.model.{AnalyseConformity, StationConformity}
import model.{AnalyseResult, AnalysisControl}
import org.joda.time.DateTime
import play.api.db.Database

import scala.util.Try

/**
 * The analyses of a qualitometer are in its table "analyses_<bss code>"; a qualitometer without one has none.
 */
@Singleton
class AnormIntegrationOverviewDao @Inject()(implicit database: Database) extends IntegrationOverviewDao {

  /**
   * Lower-cases with the root locale, doubles any double quote and wraps the result in double
   * quotes, so the name stays one quoted identifier; for example, code BSS001 gives
   * "analyses_bss001".
   */
  private def analysisTableName(code: String): String =
    "\"analyses_" + code.toLowerCase(java.util.Locale.ROOT).replace("\"", "\"\"") + "\""

  override def getStations(stations: Seq[String]): Seq[StationConformity] =
    // An empty list returns at once, so no query is sent with an empty in list.
    if (stations.isEmpty) Seq()
    else database.withConnection { implicit c =>
      SQL"""select codequalitometre, codebss, nom from qualitometres where codebss in ($stations)
            order by codequalitometre""".as(StationConformity.parser.*)
    }

  /**
   * The analyses of the samples taken between the job's start and end dates.
   */
  override def getAnalysis(code: String, id: Double, filter: ConformityFilter): Seq[AnalyseConformity] =
    // Only the job dates of the filter are used, and both bounds are inclusive.
    getAnalysisConformityByDate(id, code, filter.jobStartDate, filter.jobEndDate)

  override def getAnalysisConformityByDate(id: Double, code: String, startDate: DateTime,
                                           endDate: DateTime): Seq[AnalyseConformity] =
    database.withConnection { implicit c =>
      // The table comes from code but the samples are filtered by id, so both must name the same
      // qualitometer. Qualification and status come from a left join on the sample's operation, so
      // they are null when no operation matches.
      Try(SQL"""select a.codequalitometre, a.numprelevement, a.numanalyse, a.codeparametre, a.resultat,
                  a.codequalification, a.statutmesure, qpo.qualification, qpo.statut, a.coderemarque,
                  a.limitequantification, a.limitedetection, b.datedebut, a.dateanalyse, a.codeunite
                from #${analysisTableName(code)} a
                  join prelevements b on b.codequalitometre = $id and b.numprelevement = a.numprelevement
                  left join qualitometres_points_operations qpo
                    on qpo.codequalitometre = b.codequalitometre and qpo.codeoperation = b.codeoperation
                where b.datedebut >= ${startDate.toDate} and b.datedebut <= ${endDate.toDate}
                order by b.datedebut, a.numprelevement, a.numanalyse""".as(AnalyseConformity.parser.*)).getOrElse(Seq())
    }

  /**
   * The results of the samples taken before the date.
   */
  override def getPreviousAnalysis(code: String, id: Double, date: DateTime): Seq[AnalyseResult] =
    database.withConnection { implicit c =>
      // Keeps samples strictly before the date and drops rows with no parameter or no result,
      // oldest first.
      Try(SQL"""select b.datedebut, a.codeparametre, a.resultat
                from #${analysisTableName(code)} a
                  join prelevements b on b.codequalitometre = $id and b.numprelevement = a.numprelevement
                where b.datedebut < ${date.toDate} and a.codeparametre is not null and a.resultat is not null
                order by b.datedebut""".as(AnalyseResult.parser.*)).getOrElse(Seq())
    }

  /**
   * The bounds of the parameters of the threshold: its first limit as the minimum, its second as the maximum.
   */
  override def getThreshold(id: Int): Seq[ThresholdFormatConformity] = database.withConnection { implicit c =>
    // A threshold with no parameters gives an empty Seq.
    SQL"""select codeparametre, seuil1, seuil2 from analyses_seuils_parametres where codeseuil = $id
          order by codeparametre""".as(ThresholdFormatConformity.parser.*)
  }

  /**
   * Gives each analysis its qualification and status; returns the number of analyses changed.
   */
  override def updateAnalysis(analysis: Seq[AnalyseConformityInput]): Int = database.withTransaction { implicit c =>
    analysis.map { a =>
      // A station with no row adds 0; more than one row makes singleOpt throw, which rolls back
      // the whole transaction.
      SQL"select codebss from qualitometres where codequalitometre = ${a.stationId}".as(scalar[String].singleOpt) match {
        case Some(code) =>
          // executeUpdate counts every matching row, so one input can add more than 1.
          SQL"""update #${analysisTableName(code)} set codequalification = ${a.qualification}, statutmesure = ${a.status}
                where numprelevement = ${a.numSample} and numanalyse = ${a.numAnalyse}""".executeUpdate()
        case None => 0
      }
    }.sum
  }

  override def getAllAnalysisControl(): Seq[AnalysisControl] = database.withConnection { implicit c =>
    SQL"select code, nom from analyses_controles order by code".as(AnalysisControl.parser.*)
  }
}
