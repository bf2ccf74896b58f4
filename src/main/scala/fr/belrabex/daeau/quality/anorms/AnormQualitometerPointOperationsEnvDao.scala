/*
 * Stores one environmental measure of a qualitometer operation in
 * qualitometres_points_operations_env, using Anorm over the injected Database. Each call runs in
 * its own transaction. Qualitometer, operation and parameter together pick the row. A count of
 * rows with that key decides whether the row is kept or deleted and written again.
 */
package fr.belrabex.daeau.quality.anorms

import anorm._
import fr.belrabex.daeau.quality.itf.OldQualitometerPointOperationsEnvDao
import fr.belrabex.daeau.quality.model.EnvironnementalMeasure
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormQualitometerPointOperationsEnvDao @Inject()(implicit database: Database) extends OldQualitometerPointOperationsEnvDao {

  /**
   * Writes the measure of this parameter for the operation. A measure already there is replaced
   * when replaceHisto, and kept otherwise (0 is returned).
   */
  override def insert(measure: EnvironnementalMeasure, replaceHisto: Boolean): Int = database.withTransaction { implicit c =>
    // Counts every row with this qualitometer, operation and parameter, so a key with several rows
    // also counts as already there.
    val existing = SQL"""select count(*) from qualitometres_points_operations_env where codequalitometre = ${measure.qualitometer}
          and codeoperation = ${measure.operation} and codeparametre = ${measure.parameter}""".as(SqlParser.scalar[Long].single)
    // Example: a count of 1 with replaceHisto false returns 0 and writes nothing; a count of 0
    // goes on to the insert whatever replaceHisto is.
    if (existing > 0 && !replaceHisto) 0
    else {
      // The delete runs even when nothing exists and then removes 0 rows; its count is dropped, so
      // the result is only the insert's count.
      SQL"""delete from qualitometres_points_operations_env where codequalitometre = ${measure.qualitometer}
          and codeoperation = ${measure.operation} and codeparametre = ${measure.parameter}""".executeUpdate()
      // Shares the transaction with the delete, so an insert that throws rolls the delete back and
      // the old row stays. The Joda date is turned into a java.util.Date for the driver, and None
      // values are bound as SQL null.
      SQL"""insert into qualitometres_points_operations_env (codequalitometre, codeoperation, codeparametre, datemesure,
            resultat, codeunite, coderemarque, commentaire)
          values (${measure.qualitometer}, ${measure.operation}, ${measure.parameter}, ${measure.measureDate.map(_.toDate)},
            ${measure.value}, ${measure.unit}, ${measure.remark}, ${measure.comment})""".executeUpdate()
    }
  }
}
