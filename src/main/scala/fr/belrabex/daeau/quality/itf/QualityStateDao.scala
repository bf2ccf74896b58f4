package fr.belrabex.daeau.quality.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.quality.anorms.AnormQualityStateDao
import fr.belrabex.daeau.quality.domain.input.SearchStateInput
import fr.belrabex.daeau.quality.model.{QualitometerState, QualityState}
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormQualityStateDao])
trait QualityStateDao {
  def getQualitometerStates(qualitometer: Double): Seq[QualitometerState]

  /** The states of the stations (by code) over the dates, of the state type when one is given. */
  def searchStates(input: SearchStateInput): Seq[QualitometerState]

  /** The quality states a qualitometer may be given. */
  def getAllStates(): Seq[QualityState]

  def create(state: QualitometerState): Int

  /** Updates the state of the qualitometer that has this state id and start date. */
  def update(state: QualitometerState): Int

  def delete(qualitometer: Double, stateId: Int, startDate: Option[DateTime]): Int

  /** Replaces all the states of the qualitometer; returns the number of states written. */
  def updateAll(qualitometer: Double, states: Seq[QualitometerState]): Int
}
