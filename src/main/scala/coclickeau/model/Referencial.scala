package coclickeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.export.ExportedData

/**
 * An item of a referential (driving mode, zone, indicator): its id and its name.
 */
case class Referencial(id: Long, name: Option[String]) {
  def toExportData(): Seq[ExportedData] = Seq(ExportedData(Some(id.toString)), ExportedData(name))
}

object Referencial {
  def getHeaders: Seq[String] = Seq("Identifiant", "Libellé")

  val parser: RowParser[Referencial] = get[Long](1) ~ get[Option[String]](2) map {
    case id ~ name => Referencial(id, name)
  }
}
