/*
 * Builds Anorm SQL text for inserts and equality lookups, leaving each value as a named {field}
 * placeholder; only insert wraps its text into an SqlQuery.
 */
package util

import anorm.{SQL, SqlQuery}

object AbstractDao {

  def insert(table: String, fields: Seq[String]): SqlQuery = {
    SQL(getStringInsert(table, fields))
  }

  /**
   * ("t", Seq("a","b")) gives INSERT INTO t(a,b) VALUES({a},{b}); each placeholder is bound by
   * field name.
   */
  def getStringInsert(table: String, fields: Seq[String]) = {
    s"INSERT INTO $table(${fields.mkString(",")})" +
      s" VALUES(${fields.map(field => s"{$field}").mkString(",")})"
  }

  def find(table: String, id: Long) = {
    // Yields SELECT * FROM t WHERE id={id}; the text holds an {id} placeholder rather than the id
    // value.
    findBy(table, "id")
  }

  def findBy(table: String, field: String): String = {
    findBy(table, Seq(field))
  }

  def findBy(table: String, fields: Seq[String]) = {
    // For Seq("a","b") this gives WHERE a={a} AND b={b}, so every field must match.
    s"SELECT * FROM $table WHERE ${fields.map(field => s"$field={$field}").mkString(" AND ")}"
  }
}
