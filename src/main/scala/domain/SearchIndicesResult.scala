/*
 * Turns rows of a SQL query into SearchIndicesResult values and writes them as JSON. The anorm
 * parser reads sixteen columns in a fixed order and builds the case class. The JSON writer emits
 * the same fields under their Scala names.
 */
package domain

import anorm.SqlParser._
import anorm.~
import org.joda.time.DateTime
import play.api.libs.json.JodaWrites._
import play.api.libs.json.{Json, OWrites}

/**
 * Every field is a Double except the three DateTime ones; only stationId and operationId are
 * required, and all others may be None.
 */
case class SearchIndicesResult(stationId: Double, operationId: Double, index: Option[Double], parameter: Option[Double], unit: Option[Double], result: Option[Double], accreditation: Option[Double],
                               remarkCode: Option[Double], approval: Option[Double], startDate: Option[DateTime], hour: Option[DateTime], endDate: Option[DateTime], qualification: Option[Double],
                               status: Option[Double], producer: Option[Double], method: Option[Double])
object SearchIndicesResult {
  /**
   * DateTime fields are written through the imported JodaWrites, and None fields are left out of
   * the JSON object.
   */
  implicit val writes: OWrites[SearchIndicesResult] = Json.writes[SearchIndicesResult]

  val parser = {
    // The first two columns are read without Option, so a null value in either makes the row fail
    // to parse.
    get[Double]("codequalitometre") ~
      get[Double]("codeoperation") ~
      get[Option[Double]]("indice") ~
      get[Option[Double]]("codeparametre") ~
      get[Option[Double]]("codeunite") ~
      get[Option[Double]]("resultat") ~
      get[Option[Double]]("codeaccreditation") ~
      get[Option[Double]]("coderemarque") ~
      get[Option[Double]]("codeagrement") ~
      get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("heuredebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[Double]]("qualification") ~
      get[Option[Double]]("statut") ~
      get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("supportbiologique") map {
      // Each binding takes its value by position in the chain above, so the method field receives
      // the supportbiologique column.
      case stationId ~ operationId ~ index ~ parameter ~ unit ~ result ~ accreditation ~ remarkCode ~ approval ~ startDate ~ hour ~ endDate ~ qualification ~ status ~ producer ~ method=>
        SearchIndicesResult(stationId, operationId, index, parameter, unit, result, accreditation, remarkCode, approval, startDate, hour, endDate, qualification, status, producer, method)
    }
  }
}
