package dao

import javax.inject.Inject

import anorm.SqlParser.scalar
import play.api.db.Database

import dao.itf.LocalisationDao
import anorm.SqlStringInterpolation
import anorm.Column.columnToDouble

/**
  * Localisation Dao
  * @param database the current database
  */
class AnormLocalisationDao @Inject() (implicit database: Database) extends LocalisationDao {

  /**
    * Get the z-axis of a qualitometer
    * @param codeQualito the qualitometer code
    * @return the qualitometer z-axis
    */
  override def getQualitoZAxis(codeQualito: Double): Option[Double] = database.withConnection{ implicit c =>
    // singleOpt returns None when the code has no localisation row and fails if more than one row
    // matches.
    SQL"SELECT z FROM qualitometre_localisations WHERE codequalitometre = $codeQualito".as(scalar[Double].singleOpt)
  }

  /**
    * Get the z-axis of a piezometer
    * @param codePiezo the piezometer code
    * @return the piezometer z-axis
    */
  override def getPiezoZAxis(codePiezo: Double): Option[Double] = database.withConnection{ implicit c =>
    // Same rule as the qualitometer lookup: None when absent, an error when the code is
    // duplicated.
    SQL"SELECT z FROM piezometre_localisations WHERE codepiezometre = $codePiezo".as(scalar[Double].singleOpt)
  }

}
