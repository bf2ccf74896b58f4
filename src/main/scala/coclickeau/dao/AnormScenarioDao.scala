/*
 * Reads scenario results together with their scenario and indicator names.
 */
package coclickeau.dao

import anorm._
import coclickeau.dao.itf.ScenarioDao
import coclickeau.model.ScenarioResult
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@Singleton
class AnormScenarioDao @Inject()(implicit database: Database) extends ScenarioDao {

  override def getResults(idsScenarios: Seq[Long]): Seq[ScenarioResult] =
    // An empty id list returns Nil without running a query, whose in list would otherwise be
    // empty.
    if (idsScenarios.isEmpty) Nil else database.withConnection { implicit c =>
      // Inner joins drop results whose scenario or indicator row is missing.
      SQL"""select s.id, s.libelle, i.iid, i.libelle, r.valeur from agri_scenarios_resultats r
            inner join agri_scenarios s on (s.id = r.idscenario)
            inner join agri_indicateurs i on (i.iid = r.iid)
            where r.idscenario in ($idsScenarios)
            order by i.iid, s.id""".as(ScenarioResult.parser.*)
    }
}
