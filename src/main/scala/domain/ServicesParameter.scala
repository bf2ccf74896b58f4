package domain

import org.joda.time._
import ai.x.play.json.Jsonx
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * Model of a service parameter
 * @param ids Ids
 * @param calculationDate Calculation date
 * @param quoteDate Quotation date
 * @param codification Codification type
 * @param exportType Export type
 * @param orderTitle Order title
 */
case class ServicesParameter(ids: Seq[Int], calculationDate: DateTime, quoteDate: DateTime, codification: Int, exportType: String, orderTitle: String)

/**
 * Serialisation service parameter
 */
object ServicesParameter {
  /**
   * Field names become JSON keys, so renaming a field changes the JSON; DateTime fields need an
   * implicit Format in scope.
   */
  implicit val format: Format[ServicesParameter] = Jsonx.formatCaseClass[ServicesParameter]
}
