/*
 * Declares per-user superposition storage: insert returns the new id, and update and delete return
 * affected row counts.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormSuperpositionDao
import domain.Superposition
import domain.input.SuperpositionInput

@ImplementedBy(classOf[AnormSuperpositionDao])
trait SuperpositionDao {
  def getAll(user: String): Seq[Superposition]
  def get(id: Int): Option[Superposition]
  def insert(superposition: SuperpositionInput): Int
  def update(superposition: Superposition): Int
  def delete(id: Int): Int
}
