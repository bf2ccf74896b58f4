/*
 * Fetches the mesures_generiques rows whose object type, object id and measure type all match
 * exactly, sorted by datemesure. Callers pass values such as GLOBAL and the RSEAU measure types
 * from GenericMeasuresConstants. Each call borrows a connection from the injected Database and
 * releases it before returning.
 */
package fr.belrabex.daeau.iaeau.dao

import anorm._
import com.google.inject.ImplementedBy
import fr.belrabex.daeau.iaeau.model.GenericMeasure
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormGenericMeasuresDao])
trait GenericMeasuresDao {
  def getMeasures(objectType: String, objectId: Int, measureType: String): Seq[GenericMeasure]
}

@Singleton
class AnormGenericMeasuresDao @Inject()(implicit database: Database) extends GenericMeasuresDao {
  override def getMeasures(objectType: String, objectId: Int, measureType: String): Seq[GenericMeasure] =
    database.withConnection { implicit c =>
      // Rows whose datemesure is null are still returned, with date None.
      SQL"""select typeobjet, idobjet, typemesure, datemesure, valeur, valeur2, valeur3, valeur4 from mesures_generiques
            where typeobjet = $objectType and idobjet = $objectId and typemesure = $measureType order by datemesure"""
        .as(GenericMeasure.parser.*)
    }
}
