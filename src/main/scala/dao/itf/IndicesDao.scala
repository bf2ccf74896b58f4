/*
 * Declares the indice search and the batch writes, each taking a whole Seq and returning one Int,
 * with AnormIndicesDao injected by default.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormIndicesDao
import domain.SearchIndicesResult
import domain.input.SearchIndicesInput
import model.Indice

@ImplementedBy(classOf[AnormIndicesDao])
trait IndicesDao {
  def search(input: SearchIndicesInput): Seq[SearchIndicesResult]
  def get(qualitometer: Double, operation: Double): Seq[Indice]
  def insert(indices: Seq[Indice]): Int
  def update(indices: Seq[Indice]): Int
  def delete(indices: Seq[Indice]): Int
}
