/*
 * Fetches pluviometers by one id or by a list of ids, sharing one column list.
 */
package fr.belrabex.daeau.pluviometry.anorms

import anorm._
import fr.belrabex.daeau.pluviometry.itf.PluviometerDao
import fr.belrabex.daeau.pluviometry.model.Pluviometer
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormPluviometerDao @Inject()(implicit database: Database) extends PluviometerDao {

  /**
   * Spliced in raw with #$, so this is SQL text rather than a bound value, and it must hold every
   * name Pluviometer.parser reads.
   */
  private val columns = "codepluviometre, code, nom, codecommune, x, y, typeprojection"

  override def get(id: Int): Option[Pluviometer] = database.withConnection { implicit c =>
    SQL"select #$columns from pluviometres where codepluviometre = $id".as(Pluviometer.parser.singleOpt)
  }

  override def getAll(ids: Seq[Int]): Seq[Pluviometer] =
    // An empty list returns at once, since in () is not valid SQL. Otherwise Anorm expands the Seq
    // into one placeholder per id, and unknown ids are simply absent from the result.
    if (ids.isEmpty) Seq()
    else database.withConnection { implicit c =>
      SQL"select #$columns from pluviometres where codepluviometre in ($ids) order by codepluviometre".as(Pluviometer.parser.*)
    }
}
