package dao

import javax.inject.Inject

import anorm.SqlStringInterpolation
import model.piezometer.MeasurementMode
import play.api.db.Database
import util.AbstractDao
import anorm.{BatchSql, NamedParameter}
import dao.itf.MeasurementModeDao

/**
  * Measurement mode DAO
  * @param database the current database
  */
class AnormMeasurementModeDao @Inject()(database: Database) extends MeasurementModeDao {

  /**
    * Insert measurement modes
    *
    * @param idPiezo the station id
    * @param measurements the measurements list
    */
  override def insert(idPiezo: Int, measurements: Seq[MeasurementMode]): Unit = database.withConnection { implicit c =>
    // The first parameter set is taken from head, so an empty list throws NoSuchElementException
    // before any SQL runs.
    BatchSql(
      AbstractDao.getStringInsert(
        "modes_mesures",
        List("codepiezometre", "datedebut", "datefin", "methode", "periodicite", "commentaires")
      ),
      getNamedParameter(idPiezo, measurements.head),
      measurements.tail.map(m => getNamedParameter(idPiezo, m)): _*
    ).execute
  }

  /**
    * Get the measurement modes of the given station, latest first
    * @param idPiezo the station id
    * @return the station's measurement modes
    */
  override def getByStation(idPiezo: Int): Seq[MeasurementMode] = database.withConnection { implicit c =>
    // The null champ checks keep modes whose method or periodicity has no code entry, but a code
    // listed only under another champ removes the row.
    SQL"""SELECT MODES_MESURES.Methode,
       CODES_SANDRE.Libelle,
       MODES_MESURES.Periodicite,
       CODES_SANDRE_1.commentaire,
       MODES_MESURES.DateDebut,
       MODES_MESURES.DateFin,
       MODES_MESURES.commentaires,
       MODES_MESURES.profondeurnappe
FROM (MODES_MESURES LEFT JOIN CODES_SANDRE ON MODES_MESURES.Methode = CODES_SANDRE.Code)
    LEFT JOIN CODES_SANDRE
        AS CODES_SANDRE_1
        ON MODES_MESURES.Periodicite = CODES_SANDRE_1.Code
Where (((CODES_SANDRE.champ) = 'MODES_MESURES.METHODE'
            Or (CODES_SANDRE.champ) Is Null)
           And ((CODES_SANDRE_1.champ) = 'MODES_MESURES.PERIODICITE'
                    Or (CODES_SANDRE_1.champ) Is Null))
  AND MODES_MESURES.CodePiezometre=$idPiezo
ORDER By dateDebut Desc
"""
      .as(MeasurementMode.parser.*)
  }

  /**
    * Build the insert parameters of a measurement mode of the station; a missing end date is bound as null
    */
  private def getNamedParameter(idPiezo: Int, measurement: MeasurementMode): Seq[NamedParameter] = {
    // A missing end date becomes null, so datefin is stored as SQL NULL.
    val close = measurement.endDate match {
      case Some(d) => d.toDate
      case None => null
    }
    Seq(
      "codepiezometre" -> idPiezo,
      "datedebut" -> measurement.startDate.toDate,
      "datefin" -> close,
      "methode" -> measurement.method,
      "periodicite" -> measurement.periodicity,
      "commentaires" -> measurement.comment
    )
  }

}
