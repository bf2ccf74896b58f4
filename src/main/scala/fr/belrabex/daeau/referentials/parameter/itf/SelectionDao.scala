/*
 * Contract for a selection's parameters, read on the caller's Connection. Guice defaults it to
 * AnormSelectionDao.
 */
package fr.belrabex.daeau.referentials.parameter.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.parameter.anorms.AnormSelectionDao
import fr.belrabex.daeau.referentials.parameter.domain.SelectionParameter

@ImplementedBy(classOf[AnormSelectionDao])
trait SelectionDao {
  def getParametersWC(selectionCode: String)(implicit c: Connection): Seq[SelectionParameter]
}
