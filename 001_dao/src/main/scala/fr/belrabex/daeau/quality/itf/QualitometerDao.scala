package fr.belrabex.daeau.quality.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.quality.anorms.AnormQualitometerDao
import fr.belrabex.daeau.quality.model.{Qualitometer, QualitometerLight}

@ImplementedBy(classOf[AnormQualitometerDao])
trait QualitometerDao {
  def get(id: Int): Option[Qualitometer]

  /** The qualitometer of this BSS code. */
  def get(code: String): Option[Qualitometer]

  def getAll(ids: Seq[Double]): Seq[Qualitometer]

  def getAllLight(ids: Seq[Int]): Seq[QualitometerLight]
}
