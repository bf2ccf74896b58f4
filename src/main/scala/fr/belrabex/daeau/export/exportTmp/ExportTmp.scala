package fr.belrabex.daeau.export.exportTmp

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/**
 * An export run as a job (exports_tmp): its type, its JSON parameters and the type of its stations.
 */
case class ExportTmp(id: Long, exportType: String, params: Option[String], stationType: Option[String])

object ExportTmp {
  val parser: RowParser[ExportTmp] = {
    get[Long]("id") ~
      get[String]("typeexport") ~
      get[Option[String]]("parametres") ~
      get[Option[String]]("typestation") map {
      case id ~ exportType ~ params ~ stationType => ExportTmp(id, exportType, params, stationType)
    }
  }
}
