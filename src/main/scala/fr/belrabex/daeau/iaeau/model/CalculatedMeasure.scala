/*
 * Maps iaeau_mesures_calculees rows to CalculatedMeasure and CalculatedMeasure to JSON. The Anorm
 * parser reads the five columns by name, and the Jsonx format handles the DateTime field through
 * the Joda reads and writes imported here.
 */
package fr.belrabex.daeau.iaeau.model

import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/** A value a model calculated for a station at a date (iaeau_mesures_calculees). */
case class CalculatedMeasure(idModel: Option[Long], stationId: Int, stationType: String, date: DateTime,
                             value: Option[Double])

object CalculatedMeasure {
  val parser: RowParser[CalculatedMeasure] = {
    // idmodele and valeur are read as Option, so nulls give None; a null idstation, typestation or
    // datemesure makes the whole row fail to parse.
    get[Option[Long]]("idmodele") ~ get[Int]("idstation") ~ get[String]("typestation") ~ get[DateTime]("datemesure") ~
      get[Option[Double]]("valeur") map {
      case idModel ~ stationId ~ stationType ~ date ~ value => CalculatedMeasure(idModel, stationId, stationType, date, value)
    }
  }

  implicit val format: Format[CalculatedMeasure] = Jsonx.formatCaseClass[CalculatedMeasure]
}
