/*
 * Reads contributors from intervenants in two shapes: one full row with its address and legal
 * representative, or a light list of all contributors.
 */
package fr.belrabex.daeau.referentials.contributor.anorms

import anorm._
import fr.belrabex.daeau.referentials.contributor.itf.ContributorsDao
import fr.belrabex.daeau.referentials.contributor.model.{Contributor, ContributorWithLinks}
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormContributorsDao @Inject()(implicit database: Database) extends ContributorsDao {

  override def getWithId(id: Int): Option[ContributorWithLinks] = database.withConnection { implicit c =>
    // Gives None for an unknown id. representantlegal holds the contact code that
    // AnormContactDao.delete sets to null.
    SQL"""select codeintervenant, nom, rue, complementadresse, codepostal, codecommune, telephone, portable, fax, email,
          siret, commentaires, codesandre, typestructure, representantlegal
          from intervenants where codeintervenant = $id""".as(ContributorWithLinks.parser.singleOpt)
  }

  override def getAllLight: Seq[Contributor] = database.withConnection { implicit c =>
    // Sorted by codeintervenant. departement is read only here, not by getWithId.
    SQL"""select codeintervenant, nom, siret, codesandre, typestructure, codecommune, departement
          from intervenants order by codeintervenant""".as(Contributor.parser.*)
  }
}
