package coclickeau.dao.itf

import coclickeau.dao.AnormScenarioDao
import coclickeau.model.ScenarioResult
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormScenarioDao])
trait ScenarioDao {
  /**
   * The results of the given scenarios that exist, ordered by indicator then scenario.
   */
  def getResults(idsScenarios: Seq[Long]): Seq[ScenarioResult]
}
