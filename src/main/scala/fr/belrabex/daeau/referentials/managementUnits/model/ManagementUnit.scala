/*
 * Maps an aep_uge row to a ManagementUnit. codeuge is mandatory as a Long, while identifiant and
 * nom become None when NULL.
 */
package fr.belrabex.daeau.referentials.managementUnits.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A management unit (aep_uge). */
case class ManagementUnit(managementCode: Long, id: Option[String], name: Option[String])

object ManagementUnit {
  val parser: RowParser[ManagementUnit] = get[Long]("codeuge") ~ get[Option[String]]("identifiant") ~ get[Option[String]]("nom") map {
    case managementCode ~ id ~ name => ManagementUnit(managementCode, id, name)
  }
}
