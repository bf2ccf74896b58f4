package fr.belrabex.daeau.quality

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.quality.chronicAnalysis.QualityFilter
import fr.belrabex.daeau.quality.operation.PrettyOperation

@ImplementedBy(classOf[AnormQualityDao])
trait QualityDao {
  /**
   * The operations of the filter's stations between its dates (on the operation date), each with its
   * analyses of the filter's parameters, by date.
   */
  def getPrettyOperations(filter: QualityFilter): Seq[PrettyOperation]
}
