/*
 * Reads irrigation modes from agri_usages_modes_irrigation, each call on its own pooled
 * connection.
 */
package fr.belrabex.daeau.agri_mobile.referencial.irrigations.anorms

import anorm._
import fr.belrabex.daeau.agri_mobile.referencial.irrigations.itf.TypeIrrigationDao
import fr.belrabex.daeau.agri_mobile.referencial.irrigations.model.TypeIrrigation
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormTypeIrrigationDao @Inject()(implicit database: Database) extends TypeIrrigationDao {

  /**
   * singleOpt gives None for an unknown id and raises an error if several rows share the id.
   */
  override def get(id: Int): Option[TypeIrrigation] = database.withConnection { implicit c =>
    SQL"select id, libelle from agri_usages_modes_irrigation where id = $id".as(TypeIrrigation.parser.singleOpt)
  }

  /**
   * Lists every mode sorted by id. An empty table gives an empty Seq.
   */
  override def getAll(): Seq[TypeIrrigation] = database.withConnection { implicit c =>
    SQL"select id, libelle from agri_usages_modes_irrigation order by id".as(TypeIrrigation.parser.*)
  }
}
