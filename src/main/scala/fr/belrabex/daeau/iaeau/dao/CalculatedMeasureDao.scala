/*
 * Reads the iaeau_mesures_calculees rows of one station, matched on both its id and its station
 * type, oldest datemesure first. The caller supplies the connection, so the read runs inside
 * whatever transaction that connection already has open.
 */
package fr.belrabex.daeau.iaeau.dao

import java.sql.Connection

import anorm._
import com.google.inject.ImplementedBy
import fr.belrabex.daeau.iaeau.model.CalculatedMeasure
import javax.inject.Singleton

@ImplementedBy(classOf[AnormCalculatedMeasureDao])
trait CalculatedMeasureDao {
  def getMeasuresWC(stationId: Int, stationType: String)(implicit c: Connection): Seq[CalculatedMeasure]
}

@Singleton
class AnormCalculatedMeasureDao extends CalculatedMeasureDao {
  override def getMeasuresWC(stationId: Int, stationType: String)(implicit c: Connection): Seq[CalculatedMeasure] =
    // A station with no rows gives an empty Seq, and a null idmodele or valeur becomes None rather
    // than failing the row.
    SQL"""select idmodele, idstation, typestation, datemesure, valeur from iaeau_mesures_calculees
          where idstation = $stationId and typestation = $stationType order by datemesure""".as(CalculatedMeasure.parser.*)
}
