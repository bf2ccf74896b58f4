package dao.itf

import com.google.inject.ImplementedBy
import dao.AnormNetworkDao
import model.{Network, QualitometerNetworkLink}

/**
 * Looks up Network records by mnemonic, by numeric id or all at once, bulk-inserts them, and lists
 * a station's network links.
 */
@ImplementedBy(classOf[AnormNetworkDao])
trait NetworkDao {

  def get(mnemonic : String ) : Option[Network]
  def find(id : Double ) : Option[Network]
  def getAll : Seq[Network]
  def insert(networks : Seq[Network]) : Unit
  /**
   * The caller supplies the link table, the type table and the code definition as strings, so they
   * are not fixed by the method.
   */
  def findNetworksByStation(id : Double, linkTable : String, typeTable : String, codeDefinition : String) : Seq[QualitometerNetworkLink]

}
