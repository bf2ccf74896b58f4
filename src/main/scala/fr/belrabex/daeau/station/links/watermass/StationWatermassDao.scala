/*
 * Reads the links between stations and water masses from the link table of the station type,
 * renaming each table's station column to idstation so that one parser serves both tables.
 */
package fr.belrabex.daeau.station.links.watermass

import anorm._
import com.google.inject.ImplementedBy
import fr.belrabex.utils.StationTypeUtil
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormStationWatermassDao])
trait StationWatermassDao {
  /** The water mass links of the quality or piezometry stations; none for the other types. */
  def getAll(stationType: String): Seq[StationWatermass]
}

@Singleton
class AnormStationWatermassDao @Inject()(implicit database: Database) extends StationWatermassDao {
  override def getAll(stationType: String): Seq[StationWatermass] = database.withConnection { implicit c =>
    // StationTypeUtil.StationType converts the type string, and only its QUALITY and PIEZOMETRY
    // values query a table; the connection is opened before this choice, even when no query runs.
    StationTypeUtil.StationType(stationType) match {
      case StationTypeUtil.QUALITY =>
        SQL"select codequalitometre as idstation, code_me from lien_qualito_masse_eau".as(StationWatermass.parser.*)
      case StationTypeUtil.PIEZOMETRY =>
        SQL"select codepiezometre as idstation, code_me from lien_piezo_masse_eau".as(StationWatermass.parser.*)
      case _ => Seq()
    }
  }
}
