/*
 * Reads and writes the survey declarations of exploitations. The single reads share one column
 * list, so each returns rows of the same shape. The statistics read is one query whose correlated
 * subqueries compute the point count and volume sums for each declaration. The latest-declaration
 * reads take the first row of a year-descending order. Validation runs in one transaction: it
 * writes the comments, then for each usage updates its volumes row or creates one from the usage.
 */
package fr.belrabex.daeau.agri_mobile.survey.anorms

import anorm._
import fr.belrabex.daeau.agri_mobile.links.declaration.volume.DeclarationVolumes
import fr.belrabex.daeau.agri_mobile.survey.domain.Input.DeclarationIdCommentInput
import fr.belrabex.daeau.agri_mobile.survey.domain.{DeclarationWithLinks, DeclarationWithStats}
import fr.belrabex.daeau.agri_mobile.survey.itf.DeclarationDao
import javax.inject.{Inject, Singleton}
import play.api.db.Database

/**
 * DeclarationDao on agri_declarations, with the survey (agri_enquetes), the manager of the
 * exploitation (agri_exploitations), the declared points and the volumes of the usages.
 */
@Singleton
class AnormDeclarationDao @Inject()(implicit database: Database) extends DeclarationDao {

  /**
   * Spliced with #$, so it goes in as raw SQL text rather than as a bound value. A change here
   * changes what both single reads return.
   */
  private val declarationColumns = "ad.id, ae.codegestionnaire, ad.codeexploitation, ad.enqueteid, ad.derniereetape, ad.statut, ad.commentaires, ad.datemaj, ad.loginmaj"

  /**
   * The left join keeps a declaration whose exploitation row is missing, with a null
   * codegestionnaire.
   */
  override def getDeclaration(idDeclaration: Long): Option[DeclarationWithLinks] = database.withConnection { implicit c =>
    SQL"""select #$declarationColumns from agri_declarations ad
          left join agri_exploitations ae on (ae.codeexploitation = ad.codeexploitation)
          where ad.id = $idDeclaration""".as(DeclarationWithLinks.parser.singleOpt)
  }

  // No rule of the code ties a declaration to a login: the exploitation alone is read.
  override def getDeclarationByIdExploitation(idExploitation: Int, login: String): Option[DeclarationWithLinks] =
    // Orders by newest survey year first, with surveys lacking a year last and ties broken by the
    // higher survey id. limit 1 keeps singleOpt from seeing two rows. With declarations in survey
    // 5 (2022) and survey 3 (2023), survey 3 is returned.
    database.withConnection { implicit c =>
      SQL"""select #$declarationColumns from agri_declarations ad
            left join agri_exploitations ae on (ae.codeexploitation = ad.codeexploitation)
            left join agri_enquetes e on (e.id = ad.enqueteid)
            where ad.codeexploitation = $idExploitation
            order by e.annee desc nulls last, ad.enqueteid desc limit 1""".as(DeclarationWithLinks.parser.singleOpt)
    }

  private def getDeclarationsWithStats(idExploitation: Int)(implicit c: java.sql.Connection): Seq[DeclarationWithStats] =
    // nbpoints is cast to int, and each sum is null when no row matches. volumedemande skips
    // usages whose anneeencours is true but counts those that are false or null.
    SQL"""select ad.id, ad.codeexploitation, ad.enqueteid, e.libelle, e.annee, ad.derniereetape, ad.statut,
                 (select count(*) from agri_declarations_pt_prel pt
                  where pt.enqueteid = ad.enqueteid and pt.codeexploitation = ad.codeexploitation)::int nbpoints,
                 (select sum(u.volumedemandeannuel) from agri_prel_usages_previ u
                  where u.enqueteid = ad.enqueteid and u.idexploitation = ad.codeexploitation
                    and u.anneeencours is not true) volumedemande,
                 (select sum(v.volumeattribue) from agri_prel_volumes v
                  where v.idenquete = ad.enqueteid and v.idexploitation = ad.codeexploitation) volumeattribue,
                 (select sum(v.volumeautorise) from agri_prel_volumes v
                  where v.idenquete = ad.enqueteid and v.idexploitation = ad.codeexploitation) volumeautorise
          from agri_declarations ad
          left join agri_enquetes e on (e.id = ad.enqueteid)
          where ad.codeexploitation = $idExploitation
          order by e.annee desc nulls last, ad.enqueteid desc""".as(DeclarationWithStats.parser.*)

  override def getLastDeclarationWithStats(idExploitation: Int): Option[DeclarationWithStats] =
    // The first row of the year-descending order is the latest declaration. An exploitation with
    // no declaration gives None.
    database.withConnection { implicit c => getDeclarationsWithStats(idExploitation).headOption }

  override def getExploitationDeclarationsWithStats(idExploitation: Int): Seq[DeclarationWithStats] =
    database.withConnection { implicit c => getDeclarationsWithStats(idExploitation) }

  override def updateDeclarationWithLinks(idExploitation: Long, login: String, declaration: DeclarationWithLinks): Int =
    database.withConnection { implicit c =>
      // Matching on codeexploitation as well means a declaration id of another exploitation
      // updates nothing and returns 0.
      SQL"""update agri_declarations set derniereetape = ${declaration.lastStep}, statut = ${declaration.statusCode},
                   commentaires = ${declaration.comment}, datemaj = now(), loginmaj = $login
            where id = ${declaration.idDeclaration} and codeexploitation = $idExploitation""".executeUpdate()
    }

  /**
   * Both steps run in one transaction, so a failure rolls back every comment and volume. The
   * result adds the comment rows updated to the volume rows updated or inserted.
   */
  override def validateDeclarations(declarationIds: Seq[DeclarationIdCommentInput], declarationVolumes: Seq[DeclarationVolumes],
                                    idSurvey: Long, login: String): Int = database.withTransaction { implicit c =>
    declarationIds.map { d =>
      SQL"""update agri_declarations set commentaires = ${d.comment}, datemaj = now(), loginmaj = $login
            where id = ${d.idDeclaration} and enqueteid = $idSurvey""".executeUpdate()
    }.sum + declarationVolumes.map { v =>
      // The volumes row of the usage in the survey is updated, or made from the usage when missing.
      val updated = SQL"""update agri_prel_volumes set volumeattribue = ${v.attributedVolume},
                                 volumeattribueetiage = ${v.attributedLowWaterVolume}, volumeautorise = ${v.authorizedVolume},
                                 volumeautorisetiage = ${v.authorizedLowWaterVolume}, loginautorisation = $login,
                                 dateautorisation = now()
                          where idusageprevi = ${v.idProvisionalUsage} and idenquete = $idSurvey""".executeUpdate()
      // When no volumes row exists, the insert copies the requested volumes of the usage next to
      // the given ones. If the usage itself is missing, it inserts nothing. For usage 12 without a
      // volumes row, the update gives 0 and the insert gives 1, so 1 is counted.
      if (updated > 0) updated
      else SQL"""insert into agri_prel_volumes (codeinstallation, idexploitation, idenquete, idusageprevi, anneedemande,
                        volumedemande, volumedemandeetiage, volumeattribue, volumeattribueetiage, volumeautorise,
                        volumeautorisetiage, loginautorisation, dateautorisation)
                 select codeinstallation, idexploitation, $idSurvey, idusageprevi, anneedemande, volumedemandeannuel,
                        volumeetiage, ${v.attributedVolume}, ${v.attributedLowWaterVolume}, ${v.authorizedVolume},
                        ${v.authorizedLowWaterVolume}, $login, now()
                 from agri_prel_usages_previ where idusageprevi = ${v.idProvisionalUsage}""".executeUpdate()
    }.sum
  }
}
