/*
 * Reads SANDRE codes from codes_sandre, where champ names the list and code names the entry within
 * it.
 */
package fr.belrabex.daeau.referentials.sandreCode.dao

import anorm._
import fr.belrabex.daeau.referentials.sandreCode.model.SandreCode
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormSandreCodeDao @Inject()(implicit database: Database) extends SandreCodeDao {

  private val columns = "champ, code, libelle, codereference, statut, commentaire"

  override def findByCode(field: String, code: Int): Option[SandreCode] = database.withConnection { implicit c =>
    // The pair of champ and code picks one row. Gives None if the pair is absent and fails if it
    // is duplicated.
    SQL"select #$columns from codes_sandre where champ = $field and code = $code".as(SandreCode.parser.singleOpt)
  }

  override def getSandreList(field: String): Seq[SandreCode] = database.withConnection { implicit c =>
    // An unknown list gives an empty Seq.
    SQL"select #$columns from codes_sandre where champ = $field order by code".as(SandreCode.parser.*)
  }
}
