/*
 * Lists the forecast models stored for one station in iaeau_modeles, ordered by idmodele. Each
 * call borrows its own connection from the injected Database, and a station without models gives
 * an empty Seq.
 */
package fr.belrabex.daeau.iaeau.dao

import anorm._
import com.google.inject.ImplementedBy
import fr.belrabex.daeau.iaeau.model.IAEauModel
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormIAEauModelDao])
trait IAEauModelDao {
  def getModels(stationId: Int, stationType: String): Seq[IAEauModel]
}

@Singleton
class AnormIAEauModelDao @Inject()(implicit database: Database) extends IAEauModelDao {
  override def getModels(stationId: Int, stationType: String): Seq[IAEauModel] = database.withConnection { implicit c =>
    SQL"""select idmodele, idstation, typestation, typemodele, nom from iaeau_modeles
          where idstation = $stationId and typestation = $stationType order by idmodele""".as(IAEauModel.parser.*)
  }
}
