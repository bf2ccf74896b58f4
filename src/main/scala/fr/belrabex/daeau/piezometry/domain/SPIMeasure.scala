package fr.belrabex.daeau.piezometry.domain

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** The monthly average NGF of a piezometer; month is 'YYYY-MM'. */
case class SPIMeasure(month: String, value: Option[Double])

object SPIMeasure {
  val parser: RowParser[SPIMeasure] = get[String]("mois") ~ get[Option[Double]]("valeur") map {
    case month ~ value => SPIMeasure(month, value)
  }
}
