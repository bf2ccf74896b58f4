/*
 * A culture row, read by Anorm from columns 1 to 3 (id, name, family, with the last two nullable)
 * and written as an export row in the order of getHeaders.
 */
package coclickeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.export.ExportedData

/**
 * A culture with the name of its family.
 */
case class Culture(id: Long, name: Option[String], family: Option[String]) {
  def toExportData(): Seq[ExportedData] = Seq(ExportedData(Some(id.toString)), ExportedData(name), ExportedData(family))
}

object Culture {
  def getHeaders: Seq[String] = Seq("Identifiant", "Libellé", "Famille")

  val parser: RowParser[Culture] = get[Long](1) ~ get[Option[String]](2) ~ get[Option[String]](3) map {
    case id ~ name ~ family => Culture(id, name, family)
  }
}
