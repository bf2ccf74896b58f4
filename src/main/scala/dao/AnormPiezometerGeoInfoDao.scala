package dao

import javax.inject.Inject

import anorm._
import dao.itf.PiezometerGeoInfoDao
import model.bookmark.PiezoInfoGeo
import play.api.db.Database

/**
  * Dao class for borehole geo information
  */
class AnormPiezometerGeoInfoDao @Inject() (implicit database: Database) extends PiezometerGeoInfoDao {

  /**
    * Get the borehole geologic information from the borehole id
    *
    * @param idPiezo borehole ID
    * @return The borehole geologic information
    */
  override def get(idPiezo: Double): Option[PiezoInfoGeo] = database.withConnection{ implicit c =>
    // singleOpt yields None when no row matches and fails when the borehole has several rows.
    SQL"SELECT * FROM piezometres_info_geo WHERE codepiezometre=$idPiezo".as(PiezoInfoGeo.parser.singleOpt)
  }

}
