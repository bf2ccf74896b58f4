/*
 * Looks up and creates battery types in mat_batteries_types. existByName counts rows with the
 * exact name, findByName returns the lowest id for a name and supplier pair or None, and creation
 * writes a new row stamped with the current date and the user's login.
 */
package fr.belrabex.daeau.materiel.anorms

import anorm.SqlParser.{int, scalar}
import anorm._
import fr.belrabex.daeau.materiel.itf.MatBatterieTypeDao
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@Singleton
class AnormMatBatterieTypeDao @Inject()(implicit database: Database) extends MatBatterieTypeDao {

  override def existByName(name: String): Boolean = database.withConnection { implicit c =>
    SQL"select count(*) from mat_batteries_types where nom = $name".as(scalar[Long].single) > 0
  }

  override def findByName(name: String, fournisseur: Long): Option[Int] = database.withConnection { implicit c =>
    SQL"select id from mat_batteries_types where nom = $name and fournisseur = $fournisseur order by id limit 1"
      .as(int("id").singleOpt)
  }

  /** Returns (id of the new type, rows inserted); the id is the current max + 1. */
  override def createBatterieType(name: String, user: String): (Int, Int) = database.withTransaction { implicit c =>
    // Id and insert share one transaction; an empty table gives id 1, and ids 1 to 4 give 5.
    val id = SQL"select coalesce(max(id), 0) + 1 from mat_batteries_types".as(scalar[Int].single)
    val inserted = SQL"""insert into mat_batteries_types (id, nom, datemaj, loginmaj)
          values ($id, $name, ${new DateTime().toDate}, $user)""".executeUpdate()
    (id, inserted)
  }
}
