/*
 * Builds a Watershed from a row of bassins_versants, reading each column by name.
 */
package model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * A watershed (bassins_versants), with its parent watershed.
 */
case class Watershed(id: Double,
                     code: Option[String],
                     name: Option[String],
                     area: Option[Double],
                     comment: Option[String],
                     parent: Option[Int])

object Watershed {

  /**
   * Only codebv must be non-null; a NULL there fails the row, while a NULL in any other column
   * gives None.
   */
  val parser: RowParser[Watershed] = {
    get[Double]("codebv") ~
      get[Option[String]]("code") ~
      get[Option[String]]("nom") ~
      get[Option[Double]]("superficie") ~
      get[Option[String]]("commentaire") ~
      get[Option[Int]]("parent") map {
      case id ~ code ~ name ~ area ~ comment ~ parent => Watershed(id, code, name, area, comment, parent)
    }
  }
}
