/*
 * Lists the parameters of one selection on a Connection that the caller provides.
 */
package fr.belrabex.daeau.referentials.parameter.anorms

import java.sql.Connection

import anorm._
import fr.belrabex.daeau.referentials.parameter.domain.SelectionParameter
import fr.belrabex.daeau.referentials.parameter.itf.SelectionDao
import javax.inject.Singleton

@Singleton
class AnormSelectionDao extends SelectionDao {
  override def getParametersWC(selectionCode: String)(implicit c: Connection): Seq[SelectionParameter] =
    // Sorted by num first and then by codeparametre. num serves only for ordering and is not read
    // into the result.
    SQL"""select code, codeparametre from analyses_parametres_selections where code = $selectionCode
          order by num, codeparametre""".as(SelectionParameter.parser.*)
}
