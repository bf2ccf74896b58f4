/*
 * Anorm data access for selection titles (analyses_parametres_selections_titre) and their
 * parameter rows (analyses_parametres_selections), both keyed by code. Plain reads open a
 * connection each. getSelectionParameters and updateSelections each run inside one transaction.
 * The write helpers take that transaction's implicit Connection, so a whole batch commits or rolls
 * back together. updateSelections sends each input to a helper by data type and update type, then
 * sums the affected row counts.
 */
package dao

import java.sql.Connection
import javax.inject.Inject

import anorm.SqlParser._
import anorm._
import dao.itf.SelectionDao
import domain.input.{SelectionInput, SelectionParameterInput, SelectionUpdateInput}
import domain.output.SelectionParameterOutput
import model.{Selection, SelectionParameter}
import play.api.db.Database
import utils.QualityConstants

/**
  * implémentation d'accès aux données pour les sélections anorm
  */
class AnormSelectionDao @Inject() (implicit db: Database) extends SelectionDao {
  override def getAll(): Seq[Selection] = {
    db.withConnection { implicit c =>
      SQL"select * from analyses_parametres_selections_titre"
        .as(Selection.parser.*)
    }
  }

  /**
   * Matches typeliste by exact equality with the given Double.
   */
  override def get(typeList: Double): Seq[Selection] = {
    db.withConnection { implicit c =>
      SQL"select * from analyses_parametres_selections_titre where typeliste=$typeList"
        .as(Selection.parser.*)
    }
  }

  /**
   * Gathers the selection's own parameters, then those of each direct child selection, one query
   * per child. Grandchildren are not followed.
   */
  override def getSelectionParameters(code: String): Seq[SelectionParameterOutput] = {
    db.withTransaction { implicit c =>
      val parentParameters = SQL"select * from analyses_parametres_selections where code=$code"
        .as(SelectionParameter.parser.*)
        .map(s => SelectionParameterOutput.toSelectionParameterOutput(s, s.code))
      val childSelections = SQL"select * from analyses_parametres_selections_titre where codeparent=$code"
        .as(Selection.parser.*)
      val childParameters = childSelections.flatMap(
        child => SQL"select * from analyses_parametres_selections where code=${child.code}"
          .as(SelectionParameter.parser.*)
          .map(s => SelectionParameterOutput.toSelectionParameterOutput(s, code, Some(child.code)))
      )
      // Parent parameters come first, followed by child parameters in child order.
      parentParameters ++ childParameters
    }
  }

  override def updateSelections(input: Seq[SelectionUpdateInput]): Int = {
    db.withTransaction { implicit c =>
      // Each input yields the rows it touched. Unknown data or update types count as 0, so the sum
      // is the total rows changed.
      input.map { it =>
        it.dataType match {
          case QualityConstants.SELECTION => {
            // get throws when the matching input is absent. That exception aborts the transaction
            // and undoes earlier inputs in the batch.
            val selectionInput = it.selectionInput.get
            selectionInput.updateType match {
              case QualityConstants.UPDATE => updateSelection(selectionInput)
              case QualityConstants.DELETE => deleteSelection(selectionInput)
              case QualityConstants.INSERT => insertSelection(selectionInput)
              case _ => 0
            }
          }
          case QualityConstants.SELECTION_PARAMETER => {
            val selectionParameterInput = it.selectionParameterInput.get
            // Parameters support only insert and delete, so an update request counts 0.
            selectionParameterInput.updateType match {
              case QualityConstants.INSERT => insertSelectionParameter(selectionParameterInput)
              case QualityConstants.DELETE => deleteSelectionParameter(selectionParameterInput)
              case _ => 0
            }
          }
          case _ => 0
        }
      }.sum
    }
  }

  def insertSelectionParameter(selectionParameter: SelectionParameterInput)(implicit c: Connection) = {
    // The new num is one past the current maximum for this code. For example, with a max of 3 the
    // row gets 4.
    val number = SQL"SELECT max(num) FROM analyses_parametres_selections where code = ${selectionParameter.code}"
      .as(scalar[Int].singleOpt).getOrElse(0)

    // A missing listType is stored as 0.0.
    SQL"""INSERT INTO analyses_parametres_selections(code, num, codeparametre, codeunite, typeliste)
                  values (
          ${selectionParameter.code},
          ${number + 1},
          ${selectionParameter.parameterCode},
          ${selectionParameter.unitCode},
          ${selectionParameter.listType.getOrElse[Double](0.0d)}
          )
            """.executeUpdate()
  }

  def deleteSelectionParameter(selectionParameter: SelectionParameterInput)(implicit c: Connection) = {
    // Removes the single parameter identified by code and num. The remaining nums keep their
    // values and leave a gap.
    SQL"DELETE FROM analyses_parametres_selections where code = ${selectionParameter.code} and num=${selectionParameter.num}".executeUpdate()
  }

  /**
   * A missing name falls back to the code, and a missing listType to 0.0. Returns the number of
   * title rows updated.
   */
  def updateSelection(selection: SelectionInput)(implicit c: Connection) = {
    SQL"""update analyses_parametres_selections_titre set
                nom = ${selection.name.getOrElse(selection.code).toString},
                typeliste = ${selection.listType.getOrElse[Double](0.0d)},
                codeparent = ${selection.parentCode},
                defaut = ${selection.default}
                where code=${selection.code}
          """.executeUpdate()
  }

  def insertSelection(selection: SelectionInput)(implicit c: Connection) = {
    SQL"""INSERT INTO analyses_parametres_selections_titre(code, nom, typeliste, codeparent, defaut)
                  values (
          ${selection.code},
          ${selection.name.getOrElse(selection.code).toString},
          ${selection.listType.getOrElse[Double](0.0d)},
          ${selection.parentCode},
          ${selection.default}
          )
            """.executeUpdate()
  }

  def deleteSelection(selection: SelectionInput)(implicit c: Connection) = {
    // Children are detached first so they remain as selections without a parent. This count is
    // left out of the returned total.
    SQL"update analyses_parametres_selections_titre set codeparent = NULL where codeparent = ${selection.code}"
      .executeUpdate()
    // Result is the number of parameter rows deleted plus the number of title rows deleted.
    SQL"DELETE FROM analyses_parametres_selections where code = ${selection.code}"
      .executeUpdate() +
      SQL"DELETE FROM analyses_parametres_selections_titre where code = ${selection.code}"
        .executeUpdate()
  }
}
