/*
 * Reads and writes Sandre code rows in the codes_sandre table through Anorm. Each read borrows its
 * own pooled connection from the injected Database. insert instead runs on the connection the
 * caller passes in. A row is picked by its field (champ) plus either its code or its label
 * (libelle).
 */
package dao

import java.sql.Connection
import javax.inject.{Inject, Singleton}

import anorm._
import dao.itf.SandreCodeDao
import model.SandreCode
import play.api.db.Database

@Singleton
class AnormSandreCodeDao @Inject()(implicit database: Database) extends SandreCodeDao {

  override def getAll(): Seq[SandreCode] = database.withConnection { implicit c =>
    SQL"select * from codes_sandre".as(SandreCode.parser.*)
  }

  override def findByLibelle(field: String, name: String): Option[SandreCode] = database.withConnection { implicit c =>
    // singleOpt gives None when nothing matches and throws if the field and label match more than
    // one row.
    SQL"select * from codes_sandre where champ = $field and libelle = $name".as(SandreCode.parser.singleOpt)
  }

  override def findByCode(field: String, code: Int): Option[SandreCode] = database.withConnection { implicit c =>
    SQL"select * from codes_sandre where champ = $field and code = $code".as(SandreCode.parser.singleOpt)
  }

  override def findByField(field: String): Seq[SandreCode] = database.withConnection { implicit c =>
    SQL"select * from codes_sandre where champ = $field order by code".as(SandreCode.parser.*)
  }

  /**
   * The insert joins whatever transaction the caller has open, and the input comes back as given,
   * not re-read.
   */
  override def insert(sandre: SandreCode)(implicit connection: Connection): Option[SandreCode] = {
    SQL"""insert into codes_sandre (champ, code, libelle, commentaire, datecreation, datemodification)
          values (${sandre.field}, ${sandre.code}, ${sandre.name}, ${sandre.comment}, ${sandre.creation.map(_.toDate)}, ${sandre.updateDate.map(_.toDate)})""".executeUpdate()
    Some(sandre)
  }
}
