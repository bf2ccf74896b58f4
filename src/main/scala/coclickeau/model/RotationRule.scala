/*
 * A rotation rule, read by Anorm and written as an export row.
 */
package coclickeau.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import fr.belrabex.daeau.export.ExportedData

/**
 * A rotation rule: a culture and a culture that may follow it.
 */
case class RotationRule(idCulture: Long, culture: Option[String], idNextCulture: Long, nextCulture: Option[String]) {
  /**
   * Cells follow the order of getHeaders.
   */
  def toExportData(): Seq[ExportedData] = Seq(ExportedData(Some(idCulture.toString)), ExportedData(culture),
    ExportedData(Some(idNextCulture.toString)), ExportedData(nextCulture))
}

object RotationRule {
  def getHeaders: Seq[String] = Seq("Identifiant_Culture", "Culture", "Identifiant_Culture_Suivante", "Culture_Suivante")

  /**
   * Columns are read by position: culture id, culture name, next culture id, next culture name.
   * Only the two names may be null.
   */
  val parser: RowParser[RotationRule] = get[Long](1) ~ get[Option[String]](2) ~ get[Long](3) ~ get[Option[String]](4) map {
    case idCulture ~ culture ~ idNextCulture ~ nextCulture => RotationRule(idCulture, culture, idNextCulture, nextCulture)
  }
}
