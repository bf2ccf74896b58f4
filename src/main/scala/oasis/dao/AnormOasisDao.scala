/*
 * Reads OASIS export data with Anorm: the ids of a survey's declarations, and the meter rows of a
 * set of declarations. Each call borrows one connection from the injected database for its single
 * query.
 */
package oasis.dao

import anorm.SqlParser.scalar
import anorm._
import javax.inject.{Inject, Singleton}
import oasis.dao.itf.OasisDao
import oasis.model.OasisCounter
import play.api.db.Database

@Singleton
class AnormOasisDao @Inject()(implicit database: Database) extends OasisDao {

  /**
   * Ids come back in ascending order. A survey with no declaration gives an empty Seq, which the
   * controller answers with 404.
   */
  override def getSurveyDeclarations(idSurvey: Long): Seq[Long] = database.withConnection { implicit c =>
    SQL"select id from agri_declarations where enqueteid = $idSurvey order by id".as(scalar[Long].*)
  }

  /**
   * One row per meter on a pump of each declared sampling point, the pump and meter situations
   * covering some of the survey's year; ordered by declaration, point and meter.
   */
  override def getDeclarationsCounters(idsDeclarations: Seq[Long]): Seq[OasisCounter] =
    // An empty id list returns Nil at once, with no connection and no query.
    if (idsDeclarations.isEmpty) Nil else database.withConnection { implicit c =>
      // Anorm expands the Seq into one bound parameter per id. A pump situation and its meter
      // situations are kept only when they overlap the survey's year, with a null start or end
      // counting as open. So a situation ended before 1 January of that year, or begun after 31
      // December, drops its meters. The left join keeps a meter that has no mat_comptages row,
      // with a null type and coefficient.
      SQL"""select e.libelle, e.annee, ae.codification, d.id, ai.identifiant, ai.nom, ai.codecommune,
                   md.code, md.noserie, mc.type, mc.coefflecture
            from agri_declarations d
                 inner join agri_enquetes e on (e.id = d.enqueteid)
                 inner join agri_exploitations ae on (ae.codeexploitation = d.codeexploitation)
                 inner join agri_declarations_pt_prel pt on (pt.enqueteid = d.enqueteid and pt.codeexploitation = d.codeexploitation)
                 inner join aep_installations ai on (ai.codeinstallation = pt.codeinstallation)
                 inner join mat_divers_situations situ_pompes on (situ_pompes.codesite = pt.codeinstallation and situ_pompes.typesite = 7
                     and (situ_pompes.datesituation is null or situ_pompes.datesituation <= to_date(concat(e.annee, '-12-31'), 'YYYY-MM-DD'))
                     and (situ_pompes.datefinsituation is null or situ_pompes.datefinsituation >= to_date(concat(e.annee, '-01-01'), 'YYYY-MM-DD')))
                 inner join mat_divers_situations situ_compteurs on (situ_compteurs.codesite = situ_pompes.id and situ_compteurs.typesite = 8
                     and (situ_compteurs.datesituation is null or situ_compteurs.datesituation <= to_date(concat(e.annee, '-12-31'), 'YYYY-MM-DD'))
                     and (situ_compteurs.datefinsituation is null or situ_compteurs.datefinsituation >= to_date(concat(e.annee, '-01-01'), 'YYYY-MM-DD')))
                 inner join mat_divers md on (md.id = situ_compteurs.id)
                 left join mat_comptages mc on (mc.codeinstallation = md.id)
            where d.id in ($idsDeclarations)
            order by d.id, ai.identifiant, md.code""".as(OasisCounter.parser.*)
    }
}
