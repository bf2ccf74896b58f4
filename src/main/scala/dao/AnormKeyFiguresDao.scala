/*
 * Counts qualitometers, operations and samples in three separate queries over one connection and
 * returns each count with a fixed label.
 */
package dao

import javax.inject.{Inject, Singleton}

import anorm.SqlParser._
import anorm._
import dao.itf.KeyFiguresDao
import model.KeyFigure
import play.api.db.Database

/**
 * Counts the qualitometers, their operations and their samples.
 */
@Singleton
class AnormKeyFiguresDao @Inject()(implicit database: Database) extends KeyFiguresDao {

  override def getKeyFigures(): Seq[KeyFigure] = database.withConnection { implicit c =>
    // The order is always qualitometers, then operations, then samples.
    Seq(
      KeyFigure("qualitometers", SQL"select count(*) from qualitometres".as(scalar[Long].single)),
      KeyFigure("operations", SQL"select count(*) from qualitometres_points_operations".as(scalar[Long].single)),
      KeyFigure("samples", SQL"select count(*) from prelevements".as(scalar[Long].single))
    )
  }
}
