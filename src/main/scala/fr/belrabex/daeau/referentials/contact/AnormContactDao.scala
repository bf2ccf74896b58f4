/*
 * Reads, edits and removes contacts rows and keeps the contact codes held in six other tables in
 * step. delete and replace walk the references list inside one transaction, getCountDelete sums
 * usage across it, and purge runs getCountDelete and then delete for each code.
 */
package fr.belrabex.daeau.referentials.contact

import anorm._
import anorm.SqlParser.{int, scalar}
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormContactDao @Inject()(implicit database: Database) extends ContactDao with dao.itf.ContactDao {

  /**
   * Inserted as raw SQL text through #$, so it must name every column that Contact.parser reads.
   */
  private val columns = "codecontact, nom, adresse, complementadresse, codepostal, codecommune, email, telephone, telportable, fax, datenaissance"

  // The columns that hold a contact code, as the other DAOs join them to contacts.
  private val references = Seq("intervenants" -> "representantlegal", "utilisateurs" -> "codecontact",
    "aep_installations" -> "codeproprietaire", "agri_exploitations_intervenants" -> "codecontact",
    "qualitometres" -> "codecontact", "campagnes" -> "codecontact")

  override def get(id: Int): Option[Contact] = database.withConnection { implicit c =>
    SQL"select #$columns from contacts where codecontact = $id".as(Contact.parser.singleOpt)
  }

  override def getAll: Seq[Contact] = database.withConnection { implicit c =>
    SQL"select #$columns from contacts order by codecontact".as(Contact.parser.*)
  }

  override def getCount(): Int = database.withConnection { implicit c =>
    SQL"select count(codecontact) from contacts".as(scalar[Int].single)
  }

  override def update(contact: Contact): Int = database.withConnection { implicit c =>
    // Every column is overwritten, and a None field binds as NULL. Returns 0 when no row has
    // contact.id.
    SQL"""update contacts set nom = ${contact.name}, adresse = ${contact.address},
          complementadresse = ${contact.additionalAddress}, codepostal = ${contact.postalCode},
          codecommune = ${contact.cityCode}, email = ${contact.email}, telephone = ${contact.phone},
          telportable = ${contact.mobile}, fax = ${contact.fax}, datenaissance = ${contact.birthdate.map(_.toDate)}
          where codecontact = ${contact.id}""".executeUpdate()
  }

  // The references are set to null before the contact is deleted.
  override def delete(code: Int): Int = database.withTransaction { implicit c =>
    // Table and column names go in as raw text through #$, while code is bound as a parameter. The
    // six updates and the delete share one transaction, so a failure in any of them undoes them
    // all.
    references.foreach { case (table, column) =>
      SQL"update #$table set #$column = null where #$column = $code".executeUpdate()
    }
    SQL"delete from contacts where codecontact = $code".executeUpdate()
  }

  override def getCountDelete(code: Int): Int = database.withConnection { implicit c =>
    // Takes one count per table and sums them. For example, 2 utilisateurs rows and 1 campagnes
    // row give 3, and a total of 0 means the contact is unused.
    references.map { case (table, column) =>
      SQL"select count(*) from #$table where #$column = $code".as(scalar[Int].single)
    }.sum
  }

  // Deletes the contacts that nothing references and returns how many.
  override def purge(): Int = {
    val unused = database.withConnection { implicit c =>
      // Each code is then counted and deleted on separate connections, not in one transaction.
      SQL"select distinct codecontact from contacts".as(int("codecontact").*)
    }.filter(getCountDelete(_) == 0)
    unused.foreach(delete)
    unused.size
  }

  // Returns the updated references; the old contact itself is left in place.
  override def replace(code: Int, newCode: Int): Int = database.withTransaction { implicit c =>
    // Sums the rows updated across the six tables. If code equals newCode, the matching rows are
    // still rewritten and counted.
    references.map { case (table, column) =>
      SQL"update #$table set #$column = $newCode where #$column = $code".executeUpdate()
    }.sum
  }
}
