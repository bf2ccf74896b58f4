package fr.belrabex.daeau.distribution_unit.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.distribution_unit.anorms.AnormDistributionUnitDao
import fr.belrabex.daeau.distribution_unit.domain.DistributionUnit
import fr.belrabex.daeau.distribution_unit.domain.input.DistributionUnitInput
import fr.belrabex.daeau.distribution_unit.domain.output.DistributionUnitOutput

@ImplementedBy(classOf[AnormDistributionUnitDao])
trait DistributionUnitDao {
  def getAll(): Seq[DistributionUnitOutput]

  def getAll(ids: Seq[Int]): Seq[DistributionUnitOutput]

  def getAllCodes(): Seq[String]

  def get(id: Int): Option[DistributionUnitOutput]

  /** The inserted line number and the id of the new distribution unit, None if the insertion fails. */
  def insert(distributionUnit: DistributionUnitInput): Option[(Int, Int)]

  def update(distributionUnit: DistributionUnit): Int

  def delete(id: Int): Int
}
