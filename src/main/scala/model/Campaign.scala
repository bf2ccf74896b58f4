/*
 * Turns campaign database rows into Campaign values through Anorm and serializes them to JSON, and
 * also reads a numeric id from incoming JSON.
 */
package model

import anorm.{RowParser, SqlParser, ~}
import play.api.libs.json.{JsPath, Reads, Writes}

case class Campaign(id : Float =0,
                    libelle : String,
                    campaignType : Int,
                    beginningApplication : String,
                    endingApplication : String)

object Campaign {

  val parser: RowParser[Campaign] = {
    // Columns are matched by name, so the query must return these exact column names.
    SqlParser.get[Float]("codecampagne") ~
      SqlParser.get[String]("libelle") ~
      SqlParser.get[Int]("typecampagne") ~
      SqlParser.get[String]("datedebutapplication") ~
      SqlParser.get[String]("datefinapplication") map {
      case id ~ libelle ~ campaignType ~ beginningApplication ~ endingApplication =>
        Campaign(id, libelle, campaignType, beginningApplication, endingApplication)
    }
  }

  import play.api.libs.functional.syntax._

  /**
   * Each writer pairs by position with the tuple from unlift(Campaign.unapply), so their order
   * must follow the case class fields.
   */
  implicit val campaignWrites: Writes[Campaign] = (
    (JsPath \ "id").write[Float] and
      (JsPath \ "libelle").write[String] and
      (JsPath \ "campaignType").write[Int] and
      (JsPath \ "beginningApplication").write[String] and
      (JsPath \ "endingApplication").write[String])(unlift(Campaign.unapply))

  /**
   * Extracts only the "id" key as a Double, and any other fields are ignored.
   */
  val stationCampaignsReads: Reads[Double] = (JsPath \ "id").read[Double]
}
