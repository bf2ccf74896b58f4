/*
 * Lists the situations_cartes rows for one station type, ordered by id, on a connection borrowed
 * for the call; an unknown type gives an empty Seq.
 */
package fr.belrabex.daeau.piezometry.anorms

import anorm._
import fr.belrabex.daeau.piezometry.itf.MapSituationDao
import fr.belrabex.daeau.piezometry.model.MapSituationDb
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormMapSituationDao @Inject()(implicit database: Database) extends MapSituationDao {

  override def getAll(stationType: String): Seq[MapSituationDb] = database.withConnection { implicit c =>
    SQL"select id, nom, typestation, typeindicateur from situations_cartes where typestation = $stationType order by id"
      .as(MapSituationDb.parser.*)
  }
}
