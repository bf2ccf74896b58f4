/*
 * Maps a light intervenants row to a Contributor in which every column is optional.
 */
package fr.belrabex.daeau.referentials.contributor.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A contributor (intervenants): an organisation or a person taking part in the data. */
case class Contributor(id: Option[Long], name: Option[String], siret: Option[String], sandre: Option[String],
                       structureType: Option[Int], cityCode: Option[String], department: Option[String])

object Contributor {
  val parser: RowParser[Contributor] = {
    // Even codeintervenant is read as Option[Long], so a NULL key yields an id of None instead of
    // failing the row. typestructure is read as an Int.
    get[Option[Long]]("codeintervenant") ~ get[Option[String]]("nom") ~ get[Option[String]]("siret") ~
      get[Option[String]]("codesandre") ~ get[Option[Int]]("typestructure") ~ get[Option[String]]("codecommune") ~
      get[Option[String]]("departement") map {
      case id ~ name ~ siret ~ sandre ~ structureType ~ cityCode ~ department =>
        Contributor(id, name, siret, sandre, structureType, cityCode, department)
    }
  }
}
