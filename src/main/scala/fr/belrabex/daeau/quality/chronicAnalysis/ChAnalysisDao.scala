/*
 * Declares queries that fetch chronic analyses matching a ChAnalysisFilter, in full, light and
 * pretty forms; Guice injects AnormChAnalysisDao unless another binding is given.
 */
package fr.belrabex.daeau.quality.chronicAnalysis

import java.sql.Connection

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormChAnalysisDao])
trait ChAnalysisDao {

  def getAnalysis(filter: ChAnalysisFilter): Seq[ChAnalysis]

  /**
   * Takes the caller's implicit Connection, so the query can run on a connection or transaction
   * the caller already holds.
   */
  def getAnalysisWC(filter : ChAnalysisFilter)(implicit c: Connection) : Seq[ChAnalysis]

  def getAnalysisLight(filter: ChAnalysisFilter): Seq[ChAnalysisLight]

  def getAnalysisLightWC(filter : ChAnalysisFilter)(implicit c : Connection) : Seq[ChAnalysisLight]

  def getPrettyAnalysis(filter: ChAnalysisFilter): Seq[PrettyAnalysis]

  def getPrettyAnalysisLight(filter: ChAnalysisFilter): Seq[PrettyAnalysisLight]

}
