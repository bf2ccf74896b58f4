/*
 * Contributor lookup contract, full by id or light for all. Guice binds AnormContributorsDao
 * unless told otherwise.
 */
package fr.belrabex.daeau.referentials.contributor.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.contributor.anorms.AnormContributorsDao
import fr.belrabex.daeau.referentials.contributor.model.{Contributor, ContributorWithLinks}

@ImplementedBy(classOf[AnormContributorsDao])
trait ContributorsDao {
  def getWithId(id: Int): Option[ContributorWithLinks]

  def getAllLight: Seq[Contributor]
}
