/*
 * Reads and writes rows of qualitometres_indices, keyed by qualitometer, operation and parameter.
 * search joins each index to its operation row to get dates, qualification, status and producer,
 * and get returns the indices of one operation. insert, update and delete each run one statement
 * per Indice inside a single transaction and return the total of affected rows.
 */
package dao

import javax.inject.{Inject, Singleton}

import anorm._
import dao.itf.IndicesDao
import domain.SearchIndicesResult
import domain.input.SearchIndicesInput
import model.Indice
import play.api.db.Database

/**
 * An index is addressed by its qualitometer, its operation and its parameter.
 */
@Singleton
class AnormIndicesDao @Inject()(implicit database: Database) extends IndicesDao {

  override def search(input: SearchIndicesInput): Seq[SearchIndicesResult] =
    // An empty station list returns at once, because it would expand to an empty IN ().
    if (input.stations.isEmpty) Seq()
    else database.withConnection { implicit c =>
      // Each optional filter binds its Option twice. None binds null, so the 'is null' branch
      // switches that filter off, and the cast gives the null parameter a type. For example,
      // parameter None with startDate Some(d) keeps every parameter whose operation starts at or
      // after d. Both date bounds are inclusive.
      SQL"""select i.codequalitometre, i.codeoperation, i.indice, i.codeparametre, i.codeunite, i.resultat,
              i.codeaccreditation, i.coderemarque, i.codeagrement, qpo.datedebut, qpo.heuredebut, qpo.datefin,
              qpo.qualification, qpo.statut, qpo.codeproducteur, qpo.supportbiologique
            from qualitometres_indices i
              join qualitometres_points_operations qpo
                on qpo.codequalitometre = i.codequalitometre and qpo.codeoperation = i.codeoperation
            where i.codequalitometre in (${input.stations})
              and (${input.parameter}::double precision is null or i.codeparametre = ${input.parameter})
              and (${input.startDate.map(_.toDate)}::timestamp is null or qpo.datedebut >= ${input.startDate.map(_.toDate)})
              and (${input.endDate.map(_.toDate)}::timestamp is null or qpo.datedebut <= ${input.endDate.map(_.toDate)})
            order by i.codequalitometre, qpo.datedebut, i.codeparametre""".as(SearchIndicesResult.parser.*)
    }

  override def get(qualitometer: Double, operation: Double): Seq[Indice] = database.withConnection { implicit c =>
    SQL"""select * from qualitometres_indices where codequalitometre = $qualitometer and codeoperation = $operation
          order by codeparametre""".as(Indice.parser.*)
  }

  /**
   * If any statement throws, the whole batch is rolled back. Otherwise the result counts the
   * inserted rows, so 3 indices give 3.
   */
  override def insert(indices: Seq[Indice]): Int = database.withTransaction { implicit c =>
    indices.map(i =>
      SQL"""insert into qualitometres_indices (codequalitometre, codeoperation, codeparametre, indice, codeunite,
              resultat, codeaccreditation, coderemarque, codeagrement)
            values (${i.qualitometer}, ${i.operation}, ${i.parameter}, ${i.index}, ${i.unit}, ${i.result},
              ${i.accreditation}, ${i.remarkCode}, ${i.approval})""".executeUpdate()
    ).sum
  }

  /**
   * An Indice with no matching row updates nothing and adds 0, so the total can be lower than
   * indices.size.
   */
  override def update(indices: Seq[Indice]): Int = database.withTransaction { implicit c =>
    indices.map(i =>
      SQL"""update qualitometres_indices set indice = ${i.index}, codeunite = ${i.unit}, resultat = ${i.result},
              codeaccreditation = ${i.accreditation}, coderemarque = ${i.remarkCode}, codeagrement = ${i.approval}
            where codequalitometre = ${i.qualitometer} and codeoperation = ${i.operation}
              and codeparametre = ${i.parameter}""".executeUpdate()
    ).sum
  }

  /**
   * As in update, a key with no matching row adds 0 to the returned count.
   */
  override def delete(indices: Seq[Indice]): Int = database.withTransaction { implicit c =>
    indices.map(i =>
      SQL"""delete from qualitometres_indices where codequalitometre = ${i.qualitometer}
              and codeoperation = ${i.operation} and codeparametre = ${i.parameter}""".executeUpdate()
    ).sum
  }
}
