/*
 * Declares contact lookups and count-returning writes. Guice binds it to AnormContactDao in the
 * referentials contact package unless a module overrides it.
 */
package dao.itf

import com.google.inject.ImplementedBy
import fr.belrabex.daeau.referentials.contact.Contact

@ImplementedBy(classOf[fr.belrabex.daeau.referentials.contact.AnormContactDao])
trait ContactDao {
  def get(code : Int) : Option[Contact]
  def getAll() : Seq[Contact]
  def getCount() : Int
  /**
   * Write methods return an Int count, not the updated Contact.
   */
  def update(contact : Contact) : Int

  def delete(code : Int) : Int
  def getCountDelete(code : Int) : Int
  def purge(): Int
  def replace(code : Int, newCode : Int) : Int
}
