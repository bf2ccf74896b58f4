/*
 * Read contract for contacts. Guice defaults it to AnormContactDao.
 */
package fr.belrabex.daeau.referentials.contact

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormContactDao])
trait ContactDao {
  def get(id: Int): Option[Contact]

  def getAll: Seq[Contact]
}
