/*
 * Finds the aquifer linked to a piezometer through lien_piezo_aquiferes.
 */
package dao

import javax.inject.{Inject, Singleton}

import anorm._
import dao.itf.AquifereDao
import model.Aquifer
import play.api.db.Database

@Singleton
class AnormAquifereDao @Inject()(implicit database: Database) extends AquifereDao {

  /**
   * singleOpt gives None when no link exists, and it throws if the piezometer is linked to more
   * than one aquifer.
   */
  override def getByStation(idPiezo: Double): Option[Aquifer] = database.withConnection { implicit c =>
    SQL"""select l.codepiezometre, a.codeaquifere, a.libelle, a.codemargat, a.commentaire
          from lien_piezo_aquiferes l join aquiferes a on (a.codeaquifere = l.codeaquifere)
          where l.codepiezometre = $idPiezo""".as(Aquifer.parser.singleOpt)
  }
}
