package edilabo.domain

import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json._

/**
 * The campaign, the optional period of its samples and the file type (csv, xlsx or xlsm) of a
 * planning export.
 */
case class EDILABOParamPlanning(idCampaign: Double, startDate: Option[DateTime], endDate: Option[DateTime], exportType: String)

object EDILABOParamPlanning {
  implicit val reads: Reads[EDILABOParamPlanning] = Json.reads[EDILABOParamPlanning]
}
