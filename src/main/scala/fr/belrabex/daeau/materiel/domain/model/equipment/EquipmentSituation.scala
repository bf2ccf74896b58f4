/*
 * Maps a row of equipment situation columns to EquipmentSituation with an Anorm parser. Unlike
 * EquipmentSituationInput, the situation id idequipementsituation is required here and
 * idequipement is optional. Every query using this parser must return all twelve columns under
 * these names.
 */
package fr.belrabex.daeau.materiel.domain.model.equipment

import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime

/** A situation of an equipment: where it is (site code and type) and its state, from a date. */
case class EquipmentSituation(idEquipmentSituation: Int, siteCode: Option[Int], siteType: Option[Int],
                              siteName: Option[String], idEquipment: Option[Int], statusCode: Option[Int],
                              comment: Option[String], situationDate: Option[DateTime],
                              situationEndDate: Option[DateTime], campaignCode: Option[Int],
                              eventCode: Option[Int], administratorCode: Option[Int])

object EquipmentSituation {
  val parser: RowParser[EquipmentSituation] = {
    // A null idequipementsituation fails the row; each of the other eleven columns maps to None
    // when null.
    get[Int]("idequipementsituation") ~
      get[Option[Int]]("codesite") ~
      get[Option[Int]]("typesite") ~
      get[Option[String]]("libellesite") ~
      get[Option[Int]]("idequipement") ~
      get[Option[Int]]("codeetat") ~
      get[Option[String]]("commentaire") ~
      get[Option[DateTime]]("datesituation") ~
      get[Option[DateTime]]("datefinsituation") ~
      get[Option[Int]]("codecampagne") ~
      get[Option[Int]]("codeevenement") ~
      get[Option[Int]]("codegestionnaire") map {
      // The pattern binds by position, so it must follow the chain order; swapping two Option[Int]
      // fields such as siteCode and siteType would still compile and silently mix them up.
      case idEquipmentSituation ~ siteCode ~ siteType ~ siteName ~ idEquipment ~ statusCode ~ comment ~ situationDate ~
        situationEndDate ~ campaignCode ~ eventCode ~ administratorCode =>
        EquipmentSituation(idEquipmentSituation, siteCode, siteType, siteName, idEquipment, statusCode, comment,
          situationDate, situationEndDate, campaignCode, eventCode, administratorCode)
    }
  }
}
