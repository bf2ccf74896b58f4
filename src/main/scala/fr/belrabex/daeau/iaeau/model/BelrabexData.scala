package fr.belrabex.daeau.iaeau.model

import fr.belrabex.daeau.export.ExportedData
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath}

/**
 * A dataset sent to or returned by the IA chain: its id (the chain's node), its columns (sent as
 * "dataColumns") and its rows.
 */
case class BelrabexData(id: Int, recommandedName: Option[String], columns: Seq[BelrabexDataColumn],
                        name: Option[String], data: Seq[Seq[IAVal]]) {

  /** The column names as the first row, then one row per data row; whole numbers are written without decimals. */
  def toExportFile: Seq[Seq[ExportedData]] =
    columns.map(c => ExportedData(Some(c.name))) +: data.map(_.map(v => v.value
      .map(n => ExportedData(Some(if (n.isWhole) n.toLong.toString else n.toString), None, Some("number")))
      .getOrElse(ExportedData(v.text))))
}

object BelrabexData {
  implicit val format: Format[BelrabexData] = (
    (JsPath \ "id").format[Int] and
      (JsPath \ "recommandedName").formatNullable[String] and
      (JsPath \ "dataColumns").format[Seq[BelrabexDataColumn]] and
      (JsPath \ "name").formatNullable[String] and
      (JsPath \ "data").format[Seq[Seq[IAVal]]]
    )(BelrabexData.apply, unlift(BelrabexData.unapply))
}
