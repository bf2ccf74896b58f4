package model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

/**
 * A result of a parameter at the date of its sample.
 */
case class AnalyseResult(date: DateTime, parameter: String, result: Double)

object AnalyseResult {
  val parser: RowParser[AnalyseResult] = {
    get[DateTime]("datedebut") ~
      get[String]("codeparametre") ~
      get[Double]("resultat") map {
      case date ~ parameter ~ result => AnalyseResult(date, parameter, result)
    }
  }
}
