/*
 * Reads piezometres rows by numeric code, by codebss, or for a list of codes. All three queries
 * use the same column list and Piezometer.parser.
 */
package fr.belrabex.daeau.piezometry.anorms

import anorm._
import fr.belrabex.daeau.piezometry.itf.PiezometerDaeau
import fr.belrabex.daeau.piezometry.model.Piezometer
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormPiezometerDaeau @Inject()(implicit database: Database) extends PiezometerDaeau {

  private val columns = "codepiezometre, codebss, nom, codecommune, x, y, typeprojection, altitude"

  override def find(id: Int): Option[Piezometer] = database.withConnection { implicit c =>
    SQL"select #$columns from piezometres where codepiezometre = $id".as(Piezometer.parser.singleOpt)
  }

  override def find(code: String): Option[Piezometer] = database.withConnection { implicit c =>
    // Several rows may share a codebss; the lowest codepiezometre is returned.
    SQL"select #$columns from piezometres where codebss = $code order by codepiezometre limit 1".as(Piezometer.parser.singleOpt)
  }

  override def getAllLight(ids: Seq[Int]): Seq[Piezometer] =
    // An empty id list returns an empty Seq without opening a connection.
    if (ids.isEmpty) Seq()
    else database.withConnection { implicit c =>
      // Anorm expands the Seq into one bind value per id inside the in clause.
      SQL"select #$columns from piezometres where codepiezometre in ($ids) order by codepiezometre".as(Piezometer.parser.*)
    }
}
