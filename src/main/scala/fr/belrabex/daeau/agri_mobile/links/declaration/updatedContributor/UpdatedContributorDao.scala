/*
 * Declares reads and writes of the contributors that a survey's declarations rewrite, bound by
 * Guice to AnormUpdateContributorDao. The WC variants run on a Connection the caller supplies
 * implicitly.
 */
package fr.belrabex.daeau.agri_mobile.links.declaration.updatedContributor

import java.sql.Connection

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormUpdateContributorDao])
trait UpdatedContributorDao {
  def getUpdatedContributors(idSurvey: Long): Seq[UpdatedContributor]
  def getUpdatedContributorsWC(idSurvey: Long)(implicit c: Connection): Seq[UpdatedContributor]
  def updateUpdatedContributor(updatedContributor: UpdatedContributor): Int
  def updateUpdatedContributors(updatedContributors: Seq[UpdatedContributor]): Int
  def updateUpdatedContributorWC(updatedContributor: UpdatedContributor)(implicit c: Connection): Int
}
