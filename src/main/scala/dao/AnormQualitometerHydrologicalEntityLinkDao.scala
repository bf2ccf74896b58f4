package dao

import javax.inject.Inject

import anorm._
import dao.itf.QualitometerHydrologicalEntityDao
import model.QualitometerHydrologicalEntityLink
import play.api.db.Database

class AnormQualitometerHydrologicalEntityLinkDao @Inject()(implicit database: Database) extends QualitometerHydrologicalEntityDao {
  /**
    * Get the QualitometerHydrologicalEntityLink matching
    *
    * @param idQualito id of the qualitometer
    * @return List of matching QualitometerHydrologicalEntityLink
    */
  override def find(idQualito : Double): Seq[QualitometerHydrologicalEntityLink] = {
    database.withConnection { implicit c =>
      SQL"""select * from lien_qualito_entite_hydro where codequalitometre = $idQualito""".as(QualitometerHydrologicalEntityLink.parser.*)
    }
  }

  /**
    * Get all QualitometerHydrologicalEntityLink
    *
    * @return list of QualitometerHydrologicalEntityLink
    */
  override def getAll(): Seq[QualitometerHydrologicalEntityLink] = {
    database.withConnection { implicit c =>
      SQL"""select * from lien_qualito_entite_hydro""".as(QualitometerHydrologicalEntityLink.parser.*)
    }
  }
}
