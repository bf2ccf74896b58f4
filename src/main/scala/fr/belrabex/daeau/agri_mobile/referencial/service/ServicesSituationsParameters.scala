package fr.belrabex.daeau.agri_mobile.referencial.service

import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.{Json, Reads}

/**
 * The exploitations and the calculation date of their service situations.
 */
case class ServicesSituationsParameters(ids: Seq[Long], calculationDate: DateTime)

object ServicesSituationsParameters {
  implicit val reads: Reads[ServicesSituationsParameters] = Json.reads[ServicesSituationsParameters]
}
