package model

import anorm.SqlParser._
import anorm._
import play.api.libs.json.{Json, OFormat}

/**
 * A threshold (analyses_seuils): a named set of parameter thresholds of one type (typeseuil, see
 * utils.ThresholdUtil.getThresholdType).
 */
case class Threshold(id: Int,
                     name: Option[String],
                     thresholdType: Int)

object Threshold {
  val parser: RowParser[Threshold] = {
    get[Int]("codeseuil") ~
      get[Option[String]]("nom") ~
      get[Int]("typeseuil") map {
      case id ~ name ~ thresholdType => Threshold(id, name, thresholdType)
    }
  }

  implicit val format: OFormat[Threshold] = Json.format[Threshold]
}
