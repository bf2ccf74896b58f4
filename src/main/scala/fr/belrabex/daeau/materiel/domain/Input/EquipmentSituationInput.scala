package fr.belrabex.daeau.materiel.domain.Input

import org.joda.time.DateTime

/** A new situation of an equipment (its id is allocated on insert). */
case class EquipmentSituationInput(siteCode: Option[Int], siteType: Option[Int], siteName: Option[String],
                                   idEquipment: Int, statusCode: Option[Int], comment: Option[String],
                                   situationDate: Option[DateTime], situationEndDate: Option[DateTime],
                                   campaignCode: Option[Int], eventCode: Option[Int], administratorCode: Option[Int])
