/*
 * Reads and rewrites the rows of agri_declarations_intervenants_maj for a survey through Anorm on
 * a Play Database. Each public method opens a connection or transaction and hands it to its WC
 * counterpart, which takes an implicit Connection so callers can run several steps in one
 * transaction. A write works out the temporary code, deletes the matching row, then inserts the
 * full record.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.updatedContributor

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import com.google.inject.Inject
import play.api.db.Database

class AnormUpdateContributorDao @Inject() (implicit database: Database)
  extends UpdatedContributorDao {

  /**
   * Runs without a transaction, because the read alone needs none.
   */
  override def getUpdatedContributors(idSurvey: Long): Seq[UpdatedContributor] = database.withConnection { implicit c =>
    getUpdatedContributorsWC(idSurvey)
  }

  override def getUpdatedContributorsWC(idSurvey:Long)(implicit c : Connection): Seq[UpdatedContributor] =
    // Every row is mapped with UpdatedContributor.parser, and a survey with no rows gives an empty
    // Seq.
    SQL"SELECT * FROM agri_declarations_intervenants_maj WHERE enqueteid = $idSurvey".as(UpdatedContributor.parser.*)

  /**
   * A transaction keeps the delete and insert together and holds the advisory lock from getTempID
   * until commit.
   */
  override def updateUpdatedContributor(updatedContributor: UpdatedContributor): Int = database.withTransaction { implicit c =>
    updateUpdatedContributorWC(updatedContributor)
  }

  /**
   * The whole batch shares one transaction, so a failure rolls back every contributor. The sum
   * counts both deleted and inserted rows: two contributors that each replace one row give 4, and
   * an empty Seq runs no SQL and gives 0.
   */
  override def updateUpdatedContributors(updatedContributors: Seq[UpdatedContributor]): Int = database.withTransaction{ implicit c =>
    updatedContributors.map { updatedContributor =>
      updateUpdatedContributorWC(updatedContributor)
    }.sum
  }

  /**
   * Returns deleted rows plus inserted rows, so a replaced row gives 2 and a new one gives 1. A
   * None code binds NULL, and "= NULL" matches no row, so only the other code selects rows to
   * delete.
   */
  override def updateUpdatedContributorWC(updatedContributor: UpdatedContributor)(implicit c: Connection): Int = {
    val idTemp = getTempID(updatedContributor)
    SQL"DELETE FROM agri_declarations_intervenants_maj WHERE enqueteid = ${updatedContributor.surveyId} and (codeintervenant=${updatedContributor.idContributor} or codeTemp=${updatedContributor.idContributorTemp})".executeUpdate() +
    SQL"""INSERT INTO agri_declarations_intervenants_maj (enqueteid, codeexploitation, codeintervenant, typeintervenant, nom,
                                                            boitelettre, complementadresse, rue, lieudit, email, telephone,
                                                            telephone2, fax, portable, codecommune, datedebutactivite, datefinactivite,
                                                            codepostal, mode, siret, pacage, codeTemp, typecontact, codeinstallation)
      VALUES (
         ${updatedContributor.surveyId},
         ${updatedContributor.idExploitation},
         ${updatedContributor.idContributor},
         ${updatedContributor.contributorType},
         ${updatedContributor.name},
         ${updatedContributor.postalBox},
         ${updatedContributor.addressComplement},
         ${updatedContributor.road},
         ${updatedContributor.statePlace},
         ${updatedContributor.email},
         ${updatedContributor.phoneTel},
         ${updatedContributor.phoneTelSecond},
         ${updatedContributor.fax},
         ${updatedContributor.mobile},
         ${updatedContributor.cityCode},
         ${updatedContributor.activityStartDate.map(_.toDate)},
         ${updatedContributor.activityEndDate.map(_.toDate)},
         ${updatedContributor.postalCode},
         ${updatedContributor.mode},
         ${updatedContributor.siret},
         ${updatedContributor.pacage},
         $idTemp,
         ${updatedContributor.contactType},
         ${updatedContributor.idInstallation}
         )""".executeUpdate()
  }

  // Keeps the existing temporary code, or allocates the next one for a contributor in mode "c"
  private def getTempID(updatedContributor: UpdatedContributor)(implicit c: Connection): Option[Long] = {
    // Reusing the stored code makes the reinserted row keep the code it already had.
    if (updatedContributor.idContributorTemp.isDefined) {
      updatedContributor.idContributorTemp
    } else if (updatedContributor.mode.contains("c")) {
      // The maximum is taken over every survey, not just this one, and coalesce gives 1 on an
      // empty table. A max of 41 gives 42. The lock, held until the caller's transaction ends,
      // keeps two transactions from taking the same code.
      SQL"select pg_advisory_xact_lock(hashtext('agri_declarations_intervenants_maj.codetemp'))".execute()
      // With coalesce the query always returns one row, so singleOpt gives Some.
      SQL"select coalesce(max(codeTemp),0) + 1 from agri_declarations_intervenants_maj".as(scalar[Long].singleOpt)
    } else {
      // None is inserted as a NULL codeTemp.
      None
    }
  }

}
