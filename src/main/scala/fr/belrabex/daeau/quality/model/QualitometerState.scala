/*
 * Maps a row of qualitometres_etats joined to etats to a QualitometerState, and reads and writes
 * it as JSON through Jsonx with the Joda date formats. The parser uses the names in
 * AnormQualityStateDao's select list. Only codequalitometre and codeetat must be non null, and nom
 * is None when the join finds no state.
 */
package fr.belrabex.daeau.quality.model

import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.{RowParser, ~}
import org.joda.time.DateTime
import play.api.libs.json.Format
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/** A quality state of a qualitometer over a period (qualitometres_etats), with the state's name. */
case class QualitometerState(qualitometer: Double, stateId: Int, stateName: Option[String], startDate: Option[DateTime],
                             endDate: Option[DateTime], value: Option[Double], comment: Option[String])

object QualitometerState {
  val parser: RowParser[QualitometerState] = {
    get[Double]("codequalitometre") ~ get[Int]("codeetat") ~ get[Option[String]]("nom") ~ get[Option[DateTime]]("datedebut") ~
      get[Option[DateTime]]("datefin") ~ get[Option[Double]]("valeur") ~ get[Option[String]]("commentaire") map {
      case qualitometer ~ stateId ~ stateName ~ startDate ~ endDate ~ value ~ comment =>
        QualitometerState(qualitometer, stateId, stateName, startDate, endDate, value, comment)
    }
  }

  implicit val format: Format[QualitometerState] = Jsonx.formatCaseClass[QualitometerState]
}
