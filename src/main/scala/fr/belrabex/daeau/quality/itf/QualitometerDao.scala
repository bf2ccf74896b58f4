package fr.belrabex.daeau.quality.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.quality.anorms.AnormQualitometerDao
import fr.belrabex.daeau.quality.domain.QualitometerWithLinks
import fr.belrabex.daeau.quality.model.{Qualitometer, QualitometerLight}
import fr.belrabex.daeau.station.links.contributor.QualitometerProducers

@ImplementedBy(classOf[AnormQualitometerDao])
trait QualitometerDao {
  def get(id: Int): Option[Qualitometer]

  /** The qualitometer of this BSS code. */
  def get(code: String): Option[Qualitometer]

  def getAll(ids: Seq[Double]): Seq[Qualitometer]

  def getAllLight(ids: Seq[Int]): Seq[QualitometerLight]

  def getAll(): Seq[Qualitometer]

  def getAllLight(): Seq[QualitometerLight]

  def getAllCodes(): Seq[String]

  /** The qualitometer types in use. */
  def getTypes(): Seq[Double]

  def getByWatershed(watershed: Double): Seq[Qualitometer]

  /** The qualitometers linked to the water mass of this code. */
  def getByWatermass(code: String): Seq[Qualitometer]

  /** Creates the qualitometer under a new id (the highest + 1), with its links; returns the id. */
  def create(qualitometer: QualitometerWithLinks): Double

  /** Updates the qualitometer of the id and the links given; returns the number of qualitometers updated. */
  def update(qualitometer: QualitometerWithLinks): Int

  /** Replaces the links given (None: left as they are); returns the number of links written. */
  def updateLinks(id: Double, networks: Option[Seq[Int]], watermasses: Option[Seq[String]]): Int

  /** Deletes the qualitometer and its links; returns the number of qualitometers deleted. */
  def delete(id: Double): Int

  /** Deletes the operations, samples and analyses of the qualitometer; returns the number of operations and samples deleted. */
  def deleteData(id: Double): Int

  def updateContact(id: Double, contact: Option[Int]): Int

  def updateLocalisation(id: Double, x: Option[Double], y: Option[Double], projection: Option[Int]): Int

  /** The producers of the operations of each qualitometer. */
  def getProducers(ids: Seq[Double]): Seq[QualitometerProducers]

  /** The points of the qualitometer with their coordinates: (point code, x, y). */
  def getPointLocations(id: Double): Seq[(Double, Option[Double], Option[Double])]
}
