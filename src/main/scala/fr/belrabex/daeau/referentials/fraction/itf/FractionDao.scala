/*
 * Holds the fraction lookup contract together with its Anorm implementation. Guice binds the trait
 * to AnormFractionDao by default.
 */
package fr.belrabex.daeau.referentials.fraction.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.fraction.model.FractionLight
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormFractionDao])
trait FractionDao {
  def getAllLight: Seq[FractionLight]
}

@Singleton
class AnormFractionDao @Inject()(implicit database: Database) extends FractionDao {
  override def getAllLight: Seq[FractionLight] = database.withConnection { implicit c =>
    // Returns all fractions sorted by code. An empty table gives an empty Seq.
    SQL"select code, nom from analyses_fractions order by code".as(FractionLight.parser.*)
  }
}
