package model

import anorm.SqlParser._
import anorm._
import play.api.libs.json.{Json, OWrites}

/**
 * A control that the conformity of the analyses goes through (analyses_controles).
 */
case class AnalysisControl(code: Int, name: Option[String])

object AnalysisControl {
  val parser: RowParser[AnalysisControl] = {
    get[Int]("code") ~
      get[Option[String]]("nom") map {
      case code ~ name => AnalysisControl(code, name)
    }
  }

  implicit val writes: OWrites[AnalysisControl] = Json.writes[AnalysisControl]
}
