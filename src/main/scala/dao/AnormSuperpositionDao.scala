/*
 * Stores each user's superpositions, which are named sets of station ids and parameter codes, in
 * qualitometres_superpositions. Reads, update and delete each borrow their own connection. insert
 * alone runs its two statements in one transaction. Stations and parameters are bound as SQL
 * arrays.
 */
package dao

import java.lang.{Double => JDouble}
import javax.inject.{Inject, Singleton}

import anorm.SqlParser._
import anorm._
import dao.itf.SuperpositionDao
import domain.Superposition
import domain.input.SuperpositionInput
import play.api.db.Database

@Singleton
class AnormSuperpositionDao @Inject()(implicit database: Database) extends SuperpositionDao {

  override def getAll(user: String): Seq[Superposition] = database.withConnection { implicit c =>
    SQL"select * from qualitometres_superpositions where login = $user order by id".as(Superposition.parser.*)
  }

  override def get(id: Int): Option[Superposition] = database.withConnection { implicit c =>
    SQL"select * from qualitometres_superpositions where id = $id".as(Superposition.parser.singleOpt)
  }

  /**
   * The new id follows the highest one; returns it.
   */
  override def insert(superposition: SuperpositionInput): Int = database.withTransaction { implicit c =>
    // coalesce makes the first id 1 on an empty table; with ids 3 and 7 stored, the next one is 8.
    val id = SQL"select coalesce(max(id), 0) + 1 from qualitometres_superpositions".as(scalar[Int].single)
    SQL"""insert into qualitometres_superpositions (id, login, nom, stations, parametres)
          values ($id, ${superposition.user}, ${superposition.name}, ${stations(superposition.stations)},
            ${superposition.parameters.toArray[String]})""".executeUpdate()
    id
  }

  override def update(superposition: Superposition): Int = database.withConnection { implicit c =>
    SQL"""update qualitometres_superpositions set login = ${superposition.user}, nom = ${superposition.name},
            stations = ${stations(superposition.stations)}, parametres = ${superposition.parameters.toArray[String]}
          where id = ${superposition.id}""".executeUpdate()
  }

  override def delete(id: Int): Int = database.withConnection { implicit c =>
    SQL"delete from qualitometres_superpositions where id = $id".executeUpdate()
  }

  /**
   * Boxes each Double as java.lang.Double so Anorm can bind the sequence as an array parameter.
   */
  private def stations(ids: Seq[Double]): Array[JDouble] = ids.map(JDouble.valueOf).toArray
}
