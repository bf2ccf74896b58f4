package domain.output

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/**
 * The last result of an indicator parameter at a qualitometer, with the date of its sample.
 */
case class IndicatorResultOutput(qualitometer: Double,
                                 parameter: String,
                                 result: Option[Double],
                                 unit: Option[String],
                                 remark: Option[String],
                                 date: Option[DateTime])

object IndicatorResultOutput {
  val parser: RowParser[IndicatorResultOutput] = {
    get[Double]("codequalitometre") ~
      get[String]("codeparametre") ~
      get[Option[Double]]("resultat") ~
      get[Option[String]]("codeunite") ~
      get[Option[String]]("coderemarque") ~
      get[Option[DateTime]]("datedebut") map {
      case qualitometer ~ parameter ~ result ~ unit ~ remark ~ date =>
        IndicatorResultOutput(qualitometer, parameter, result, unit, remark, date)
    }
  }

  implicit val writes: OWrites[IndicatorResultOutput] = Json.writes[IndicatorResultOutput]

  /**
   * Reads {"id": station id, "code": station BSS code, "parameters": [parameter codes]} as (id, code, parameters).
   */
  val indicatorResultsInputRead: Reads[(Int, String, Seq[Int])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "code").read[String] and
      (JsPath \ "parameters").read[Seq[Int]]
    ).tupled
}
