/*
 * Parses a mat_pompes row into Pump; id is required, while both flows and the pump type become
 * None when null.
 */
package fr.belrabex.daeau.materiel.domain.model.pump

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** The pump details of an equipment (mat_pompes). */
case class Pump(id: Int, maxFlow: Option[Double], operatingFlow: Option[Double], pumpType: Option[Int])

object Pump {
  val parser: RowParser[Pump] = {
    get[Int]("id") ~ get[Option[Double]]("debitmaxi") ~ get[Option[Double]]("debitfonctionnement") ~
      get[Option[Int]]("typepompe") map {
      case id ~ maxFlow ~ operatingFlow ~ pumpType => Pump(id, maxFlow, operatingFlow, pumpType)
    }
  }
}
