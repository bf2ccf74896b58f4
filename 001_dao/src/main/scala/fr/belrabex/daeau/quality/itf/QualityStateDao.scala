package fr.belrabex.daeau.quality.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.quality.anorms.AnormQualityStateDao
import fr.belrabex.daeau.quality.domain.input.SearchStateInput
import fr.belrabex.daeau.quality.model.QualitometerState

@ImplementedBy(classOf[AnormQualityStateDao])
trait QualityStateDao {
  def getQualitometerStates(qualitometer: Double): Seq[QualitometerState]

  /** The states of the stations (by code) over the dates, of the state type when one is given. */
  def searchStates(input: SearchStateInput): Seq[QualitometerState]
}
