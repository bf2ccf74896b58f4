package fr.belrabex.daeau.referentials.contact

import anorm._
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormContactDao @Inject()(implicit database: Database) extends ContactDao {

  private val columns = "codecontact, nom, adresse, complementadresse, codepostal, codecommune, email, telephone, telportable, fax, datenaissance"

  override def get(id: Int): Option[Contact] = database.withConnection { implicit c =>
    SQL"select #$columns from contacts where codecontact = $id".as(Contact.parser.singleOpt)
  }

  override def getAll: Seq[Contact] = database.withConnection { implicit c =>
    SQL"select #$columns from contacts order by codecontact".as(Contact.parser.*)
  }
}
