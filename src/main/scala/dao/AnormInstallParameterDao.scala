/*
 * Reads every row of parametres_installation, with its module and licence count, with no filter or
 * ordering.
 */
package dao

import javax.inject.{Inject, Singleton}

import anorm._
import model.InstallParameter
import play.api.db._

@Singleton
class AnormInstallParameterDao @Inject()(implicit database: Database) extends InstallParameterDao {

  override def find(): Seq[InstallParameter] = database.withConnection { implicit connection =>
    SQL"select module, nblicence from parametres_installation"
      .as(InstallParameter.parser.*)
  }

}
