package fr.belrabex.daeau.quality.threshold

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** A quality threshold: a named set of parameter thresholds. */
case class Threshold(code: Int, name: String)

object Threshold {
  val parser: RowParser[Threshold] = get[Int]("codeseuil") ~ get[String]("nom") map {
    case code ~ name => Threshold(code, name)
  }
}
