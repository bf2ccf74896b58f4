/*
 * Reads selections, either all or by list type, and a code's selection parameters, and
 * batch-updates selections. Guice binds it by default to an Anorm class.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormSelectionDao
import domain.input.SelectionUpdateInput
import domain.output.SelectionParameterOutput
import model.Selection

@ImplementedBy(classOf[AnormSelectionDao])
trait SelectionDao {
  def getAll(): Seq[Selection]
  def get(typeList: Double): Seq[Selection]
  def getSelectionParameters(code: String): Seq[SelectionParameterOutput]
  def updateSelections(input: Seq[SelectionUpdateInput]): Int
}
