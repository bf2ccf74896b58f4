package fr.belrabex.daeau.quality.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.quality.anorms.AnormIndicesDao
import fr.belrabex.daeau.quality.domain.input.SearchIndicesInput
import fr.belrabex.daeau.quality.model.{Qualitometer, QualityIndex}

@ImplementedBy(classOf[AnormIndicesDao])
trait IndicesDao {
  /** The indices of the qualitometers that match the criteria. */
  def searchIndices(input: SearchIndicesInput, qualitometers: Seq[Qualitometer]): Seq[QualityIndex]
}
