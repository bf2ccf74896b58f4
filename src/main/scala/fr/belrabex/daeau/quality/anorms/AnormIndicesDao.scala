/*
 * Searches quality indices of the given qualitometers in one query ordered by station and
 * operation date. Optional filters apply to parameter, unit, producer, status, qualification and
 * operation dates.
 */
package fr.belrabex.daeau.quality.anorms

import anorm._
import fr.belrabex.daeau.quality.domain.input.SearchIndicesInput
import fr.belrabex.daeau.quality.itf.IndicesDao
import fr.belrabex.daeau.quality.model.{Qualitometer, QualityIndex}
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormIndicesDao @Inject()(implicit database: Database) extends IndicesDao {

  /**
   * The indices (qualitometres_indices) of the operations of the qualitometers, kept by parameter
   * (parameter, else indexesCode, else selectionResults), unit, producer, status, qualification and
   * operation dates.
   */
  override def searchIndices(input: SearchIndicesInput, qualitometers: Seq[Qualitometer]): Seq[QualityIndex] = {
    // Picks one parameter list: a single parameter wins as a one-element Seq, else indexesCode,
    // else selectionResults. orElse only moves past None, so an indexesCode set to an empty Seq is
    // kept even when selectionResults has values.
    val parameters = input.parameter.map(Seq(_)).orElse(input.indexesCode).orElse(input.selectionResults)
    // No stations, or an empty chosen list, gives Seq() without a query. None leaves the parameter
    // fragment out, so every parameter matches.
    if (qualitometers.isEmpty || parameters.exists(_.isEmpty)) Seq()
    else database.withConnection { implicit c =>
      // Parameter, unit, status and qualification are cast to text so they compare with text
      // inputs. Each optional filter uses the {x}::type is null form, so a None input drops that
      // test.
      SQL(s"""select i.codequalitometre, q.codebss, q.nom, i.codeoperation, i.codeparametre::text as codeparametre, i.resultat,
                i.codeunite::text as codeunite, qpo.datedebut, qpo.statut::text as statut, qpo.qualification::text as qualification
              from qualitometres_indices i
                join qualitometres q on q.codequalitometre = i.codequalitometre
                join qualitometres_points_operations qpo on qpo.codequalitometre = i.codequalitometre and qpo.codeoperation = i.codeoperation
              where i.codequalitometre in ({stations})
                ${if (parameters.isDefined) "and i.codeparametre::text in ({parameters})" else ""}
                and ({unit}::text is null or i.codeunite::text = {unit})
                and ({producer}::integer is null or qpo.codeproducteur = {producer})
                and ({status}::text is null or qpo.statut::text = {status})
                and ({qualification}::text is null or qpo.qualification::text = {qualification})
                and ({start}::timestamp is null or qpo.datedebut >= {start})
                and ({end}::timestamp is null or qpo.datedebut <= {end})
              order by i.codequalitometre, qpo.datedebut""")
        .on(Seq[NamedParameter]("stations" -> qualitometers.map(_.id), "unit" -> input.unit, "producer" -> input.producer,
          "status" -> input.status, "qualification" -> input.qualification,
          "start" -> input.startDate.map(_.toDate), "end" -> input.endDate.map(_.toDate)) ++
          parameters.map(p => NamedParameter("parameters", p)): _*)
        .as(QualityIndex.parser.*)
    }
  }
}
