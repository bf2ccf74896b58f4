/*
 * Declares threshold reads and writes, each threshold keyed by its id and type. updateThresholds
 * applies a batch of changes and returns the total rows affected.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormThresholdDao
import domain.input.ThresholdUpdateInput
import model.{ParameterThreshold, Threshold}

@ImplementedBy(classOf[AnormThresholdDao])
trait ThresholdDao {
  def get(id: Int, thresholdType: Int): Option[Threshold]
  def getAll(): Seq[Threshold]
  def update(threshold: Threshold): Int
  def getParameterThresholds(id: Int, thresholdType: Int): Seq[ParameterThreshold]
  def updateThresholds(input: Seq[ThresholdUpdateInput]): Int
}
