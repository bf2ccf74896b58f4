/*
 * Reads and writes the quality states of qualitometers in qualitometres_etats, joined to etats to
 * get the state's name, using Anorm over the injected Database. Every read parses rows with
 * QualitometerState.parser, which looks up the names listed in columns. A stored state is found by
 * its qualitometer, state id and start date, and a None start date matches a null datedebut.
 * updateAll is the only method that runs in a transaction: it clears the qualitometer's states and
 * then writes the new list.
 */
package fr.belrabex.daeau.quality.anorms

import anorm._
import fr.belrabex.daeau.quality.domain.input.SearchStateInput
import fr.belrabex.daeau.quality.itf.QualityStateDao
import fr.belrabex.daeau.quality.model.{QualitometerState, QualityState}
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormQualityStateDao @Inject()(implicit database: Database) extends QualityStateDao {

  /**
   * Shared select list; it must keep the names QualitometerState.parser reads. nom comes from
   * etats, so it is None when the left join finds no state.
   */
  private val columns = "qe.codequalitometre, qe.codeetat, e.nom, qe.datedebut, qe.datefin, qe.valeur, qe.commentaire"

  override def getQualitometerStates(qualitometer: Double): Seq[QualitometerState] = database.withConnection { implicit c =>
    // #$columns splices the text in as it stands, while $qualitometer is bound as a parameter.
    SQL"""select #$columns from qualitometres_etats qe left join etats e on e.codeetat = qe.codeetat
          where qe.codequalitometre = $qualitometer order by qe.datedebut""".as(QualitometerState.parser.*)
  }

  override def searchStates(input: SearchStateInput): Seq[QualitometerState] =
    // An empty station list returns at once, so the query never runs with an empty list for
    // {stations}.
    if (input.stations.isEmpty) Seq()
    else database.withConnection { implicit c =>
      // The s-interpolation only inserts the columns text, and the braces are Anorm named
      // parameters bound by on. Each optional filter switches off on an empty value: a stateType
      // of '' keeps every type, and a null start or end keeps every date. The timestamp cast gives
      // a null its type. Example: a start with no end keeps the states that begin on or after the
      // start.
      SQL(s"""select $columns from qualitometres_etats qe
                left join etats e on e.codeetat = qe.codeetat
                join qualitometres q on q.codequalitometre = qe.codequalitometre
              where q.codebss in ({stations})
                and ({stateType} = '' or e.typeetat = {stateType})
                and ({start}::timestamp is null or qe.datedebut >= {start})
                and ({end}::timestamp is null or qe.datedebut <= {end})
              order by qe.codequalitometre, qe.datedebut""")
        .on("stations" -> input.stations, "stateType" -> input.stateType, "start" -> input.startDate.map(_.toDate),
          "end" -> input.endDate.map(_.toDate))
        .as(QualitometerState.parser.*)
    }

  override def getAllStates(): Seq[QualityState] = database.withConnection { implicit c =>
    SQL"select codeetat, nom, typeetat from etats order by codeetat".as(QualityState.parser.*)
  }

  override def create(state: QualitometerState): Int = database.withConnection { implicit c => insert(state) }

  /**
   * Used by both create and updateAll so they write the same columns; stateName is never stored,
   * because it comes from etats on read.
   */
  private def insert(state: QualitometerState)(implicit c: java.sql.Connection): Int =
    SQL"""insert into qualitometres_etats (codequalitometre, codeetat, datedebut, datefin, valeur, commentaire)
          values (${state.qualitometer}, ${state.stateId}, ${state.startDate.map(_.toDate)}, ${state.endDate.map(_.toDate)},
                  ${state.value}, ${state.comment})""".executeUpdate()

  override def update(state: QualitometerState): Int = database.withConnection { implicit c =>
    // Only the end date, value and comment change; qualitometer, state id and start date pick the
    // row, so they cannot be changed here.
    SQL"""update qualitometres_etats set datefin = ${state.endDate.map(_.toDate)}, valeur = ${state.value}, commentaire = ${state.comment}
          where codequalitometre = ${state.qualitometer} and codeetat = ${state.stateId}
            and datedebut is not distinct from ${state.startDate.map(_.toDate)}""".executeUpdate()
  }

  override def delete(qualitometer: Double, stateId: Int, startDate: Option[DateTime]): Int = database.withConnection { implicit c =>
    SQL"""delete from qualitometres_etats where codequalitometre = $qualitometer and codeetat = $stateId
            and datedebut is not distinct from ${startDate.map(_.toDate)}""".executeUpdate()
  }

  override def updateAll(qualitometer: Double, states: Seq[QualitometerState]): Int = database.withTransaction { implicit c =>
    // Removes every state of the qualitometer before writing, so an empty list leaves it with
    // none.
    SQL"delete from qualitometres_etats where codequalitometre = $qualitometer".executeUpdate()
    // Each state is written under the given qualitometer, whatever its own field holds, and the
    // sum of the insert counts is returned.
    states.map(state => insert(state.copy(qualitometer = qualitometer))).sum
  }
}
