// Stands in for the maker's shared utility library (fr.belrabex.utils): only the members the code calls.
package fr.belrabex.utils

import fr.belrabex.daeau.referentials.sandreCode.model.SandreCode

object ReferentialUtil {
  /** The label of the code of this field among the codes; "" when it is not there. */
  def getSandreLabel(field: String, code: Long, codes: Seq[SandreCode]): String =
    codes.find(c => c.field == field && c.code == code).map(_.name).getOrElse("")
}
