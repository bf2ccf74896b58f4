package dao.itf

import java.sql.Connection

import com.google.inject.ImplementedBy
import dao.AnormSandreCodeDao
import model.SandreCode

/**
 * Reads SandreCode entries, either all of them or by field, or a single entry matched within a
 * field by label or by integer code, and inserts one entry.
 */
@ImplementedBy(classOf[AnormSandreCodeDao])
trait SandreCodeDao {
  def getAll() : Seq[SandreCode]
  def findByLibelle(field : String, name : String) : Option[SandreCode]
  def findByCode(field : String, code : Int) : Option[SandreCode]

  def findByField(field : String) : Seq[SandreCode]
  /**
   * Unlike the other methods, insert takes its JDBC Connection implicitly, so the caller decides
   * which connection it runs on.
   */
  def insert(sandre : SandreCode)(implicit connection : Connection ) : Option[SandreCode]
}
