/*
 * Reads a parametrage_data row into a data type with its label, display flag, warning and alert
 * delays, unit and display order.
 */
package fr.belrabex.daeau.piezometry.model.measure

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A row of parametrage_data. */
case class PiezometryDataType(id: Int, label: Option[String], showData: Option[Boolean], warningDelay: Option[Int],
                              alertDelay: Option[Int], unit: Option[String], order: Option[Int])

object PiezometryDataType {
  val parser: RowParser[PiezometryDataType] = {
    // Only id is required. Every other column is read as an Option, so NULL becomes None, and each
    // name must appear in the select list.
    get[Int]("id") ~
      get[Option[String]]("libelle") ~
      get[Option[Boolean]]("afficherdata") ~
      get[Option[Int]]("warningdelai") ~
      get[Option[Int]]("alertesdelai") ~
      get[Option[String]]("unite") ~
      get[Option[Int]]("ordreaffichage") map {
      case id ~ label ~ showData ~ warningDelay ~ alertDelay ~ unit ~ order =>
        PiezometryDataType(id, label, showData, warningDelay, alertDelay, unit, order)
    }
  }
}
