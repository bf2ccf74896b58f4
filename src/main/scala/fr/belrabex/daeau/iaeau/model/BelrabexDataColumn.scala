package fr.belrabex.daeau.iaeau.model

import play.api.libs.json.{Format, Json}

/**
 * A column of a dataset exchanged with the IA chain: its number, its name and its format (text,
 * number, integer, date).
 */
case class BelrabexDataColumn(column: Int, name: String, dataFormat: String, columnNb: Option[Int] = None,
                              id: Option[Int] = None)

object BelrabexDataColumn {
  implicit val format: Format[BelrabexDataColumn] = Json.format[BelrabexDataColumn]
}
