/*
 * Manages thresholds in analyses_seuils and their per-parameter values in
 * analyses_seuils_parametres through Anorm. Single reads and updates borrow a connection each.
 * updateThresholds applies a batch of typed changes in one transaction by dispatching to the
 * public helpers, which take the caller's implicit Connection and return row counts. A threshold
 * row is matched on codeseuil and typeseuil.
 */
package dao

import java.sql.Connection
import javax.inject.{Inject, Singleton}

import anorm._
import dao.itf.ThresholdDao
import domain.input.{AnalysisThresholdInput, ThresholdUpdateInput}
import model.{ParameterThreshold, Threshold}
import play.api.db.Database
import utils.QualityConstants

/**
 * A threshold is addressed by its code and its type, a parameter threshold by these and its parameter.
 */
@Singleton
class AnormThresholdDao @Inject()(implicit database: Database) extends ThresholdDao {

  override def get(id: Int, thresholdType: Int): Option[Threshold] = database.withConnection { implicit c =>
    SQL"select * from analyses_seuils where codeseuil = $id and typeseuil = $thresholdType".as(Threshold.parser.singleOpt)
  }

  override def getAll(): Seq[Threshold] = database.withConnection { implicit c =>
    SQL"select * from analyses_seuils order by typeseuil, codeseuil".as(Threshold.parser.*)
  }

  /**
   * Reuses updateThreshold, so only the name changes; id and type select the row and are never
   * rewritten.
   */
  override def update(threshold: Threshold): Int = database.withConnection { implicit c =>
    updateThreshold(threshold)
  }

  override def getParameterThresholds(id: Int, thresholdType: Int): Seq[ParameterThreshold] =
    database.withConnection { implicit c =>
      // Ordered by parameter code so callers get a stable listing.
      SQL"""select * from analyses_seuils_parametres where codeseuil = $id and typeseuil = $thresholdType
            order by codeparametre""".as(ParameterThreshold.parser.*)
    }

  /**
   * Every change runs in one transaction; a parameter threshold change without its parameterThreshold throws on get,
   * which undoes the whole batch. Unknown types add 0 to the returned row count.
   */
  override def updateThresholds(input: Seq[ThresholdUpdateInput]): Int = database.withTransaction { implicit c =>
    // Counts add up across entries: inserting one threshold (1), then deleting another that has 2
    // parameter thresholds (2 + 1), returns 4.
    input.map { it =>
      (it.dataType, it.updateType) match {
        case (QualityConstants.THRESHOLD, QualityConstants.INSERT) => insertThreshold(it.threshold)
        case (QualityConstants.THRESHOLD, QualityConstants.UPDATE) => updateThreshold(it.threshold)
        case (QualityConstants.THRESHOLD, QualityConstants.DELETE) => deleteThreshold(it.threshold)
        case (QualityConstants.PARAMETER_THRESHOLD, QualityConstants.INSERT) =>
          insertParameterThreshold(it.threshold, it.parameterThreshold.get)
        case (QualityConstants.PARAMETER_THRESHOLD, QualityConstants.DELETE) =>
          deleteParameterThreshold(it.threshold, it.parameterThreshold.get)
        // A parameter threshold UPDATE also lands here, so it changes nothing and counts 0.
        case _ => 0
      }
    }.sum
  }

  def insertThreshold(threshold: Threshold)(implicit c: Connection): Int =
    SQL"""insert into analyses_seuils (codeseuil, nom, typeseuil)
          values (${threshold.id}, ${threshold.name}, ${threshold.thresholdType})""".executeUpdate()

  def updateThreshold(threshold: Threshold)(implicit c: Connection): Int =
    SQL"""update analyses_seuils set nom = ${threshold.name}
          where codeseuil = ${threshold.id} and typeseuil = ${threshold.thresholdType}""".executeUpdate()

  /**
   * The parameter thresholds of the threshold go with it; the count covers both.
   */
  def deleteThreshold(threshold: Threshold)(implicit c: Connection): Int =
    // Parameter rows are deleted before their threshold, so none is left pointing at a removed
    // threshold.
    SQL"""delete from analyses_seuils_parametres
          where codeseuil = ${threshold.id} and typeseuil = ${threshold.thresholdType}""".executeUpdate() +
      SQL"""delete from analyses_seuils
            where codeseuil = ${threshold.id} and typeseuil = ${threshold.thresholdType}""".executeUpdate()

  /**
   * The type is taken from the parameter input, not from threshold.thresholdType; only the code
   * comes from the threshold.
   */
  def insertParameterThreshold(threshold: Threshold, parameter: AnalysisThresholdInput)(implicit c: Connection): Int =
    SQL"""insert into analyses_seuils_parametres (codeseuil, typeseuil, codeparametre, codeunite, seuil1, seuil2,
            seuil3, seuil4)
          values (${threshold.id}, ${parameter.thresholdType}, ${parameter.parameterCode}, ${parameter.unit},
            ${parameter.threshold1}, ${parameter.threshold2}, ${parameter.threshold3}, ${parameter.threshold4})""".executeUpdate()

  /**
   * Matches the keys insertParameterThreshold writes: the threshold code, the parameter's type and
   * its parameter code. Unit and values play no part.
   */
  def deleteParameterThreshold(threshold: Threshold, parameter: AnalysisThresholdInput)(implicit c: Connection): Int =
    SQL"""delete from analyses_seuils_parametres
          where codeseuil = ${threshold.id} and typeseuil = ${parameter.thresholdType}
            and codeparametre = ${parameter.parameterCode}""".executeUpdate()
}
