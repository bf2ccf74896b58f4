/*
 * Declares the OASIS queries; Guice binds it to AnormOasisDao unless another binding is given.
 */
package oasis.dao.itf

import com.google.inject.ImplementedBy
import oasis.dao.AnormOasisDao
import oasis.model.OasisCounter

@ImplementedBy(classOf[AnormOasisDao])
trait OasisDao {
  def getSurveyDeclarations(idSurvey: Long): Seq[Long]
  def getDeclarationsCounters(idsDeclarations: Seq[Long]): Seq[OasisCounter]
}
