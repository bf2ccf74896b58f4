/*
 * Fetches a commune name for a town code via Anorm.
 */
package dao

import javax.inject.Inject

import anorm._
import dao.itf.CityDao
import play.api.db.Database

class AnormCityDao @Inject()(implicit database: Database) extends CityDao {
  override def getCityName(towncode: Option[String]) : Option[String] = {
    database.withConnection {
      implicit c =>
        // A None towncode binds SQL NULL, which equals no row, so the result is None.
        SQL"""SELECT nom FROM communes WHERE codecommune = $towncode"""
          .as(SqlParser.scalar[String].singleOpt)
    }
  }
}
