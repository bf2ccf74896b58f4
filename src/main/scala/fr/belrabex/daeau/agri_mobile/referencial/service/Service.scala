/*
 * Models a service with its optional start date and product code, read from rows by parser and
 * converted to and from JSON by format.
 */
package fr.belrabex.daeau.agri_mobile.referencial.service

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Format, Json}

/**
 * A service that exploitations subscribe to (agri_compta_services), with its product code.
 */
case class Service(idService: Long, startDate: Option[DateTime], productCode: Option[String])

object Service {
  val parser: RowParser[Service] = {
    get[Long]("idservice") ~ get[Option[DateTime]]("datedebut") ~ get[Option[String]]("codeproduit") map {
      case idService ~ startDate ~ productCode => Service(idService, startDate, productCode)
    }
  }

  /**
   * The Joda imports supply the DateTime conversion that the Option[DateTime] field needs.
   */
  implicit val format: Format[Service] = Json.format[Service]
}
