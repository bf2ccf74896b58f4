/*
 * Holds one consumption survey record as a 29-field value and gives two ways to build it: a JSON
 * format that converts it both ways, and an Anorm parser that reads it from a SQL result row. The
 * Joda imports supply the JSON reading and writing of its two DateTime fields. idRead is separate
 * and takes only an integer "id" from JSON.
 */
package domain.survey

import play.api.libs.json._
import ai.x.play.json.Jsonx
import anorm.~
import anorm.SqlParser.get
import org.joda.time.DateTime
import play.api.libs.json.JodaReads._
import play.api.libs.json.JodaWrites._

/**
 * Only comment is required; every other field is an Option, so a missing JSON key or a SQL NULL
 * becomes None.
 */
case class ActualConsumptionSurvey(
    comment: String,
    year: Option[Int],
    codification: Option[String],
    point: Option[String],
    pump: Option[String],
    meter: Option[String],
    indexorvolume: Option[String],
    measurementDate: Option[DateTime],
    endDate: Option[DateTime],
    round: Option[Double],
    readingCoefficient: Option[Double],
    username: Option[String],
    siret: Option[String],
    userType: Option[String],
    municipalityCode: Option[String],
    municipalityName: Option[String],
    cadastralParcel: Option[String],
    parcel: Option[String],
    section: Option[String],
    watershed: Option[String],
    idUge: Option[String],
    nameUge: Option[String],
    idUnderUge: Option[String],
    nameUnderUge: Option[String],
    sampleType: Option[String],
    sampleNature: Option[String],
    repPump: Option[String],
    repCounter: Option[String],
    workDepth: Option[Double])

/**
 * The field order here must match the parser's column order exactly.
 */
object ActualConsumptionSurvey {
  // more than 22 fields, so the format comes from play-json-extensions
  implicit val actualConsumptionSurveyFormat: Format[ActualConsumptionSurvey] = Jsonx.formatCaseClass[ActualConsumptionSurvey]

  // columns are read by position
  val parser = {
    // Anorm column indexes start at 1, so column n fills field n; for example, column 10 fills
    // round and column 29 fills workDepth. A NULL in column 1 fails the row, since comment is a
    // plain String.
    get[String](1) ~
      get[Option[Int]](2) ~
      get[Option[String]](3) ~
      get[Option[String]](4) ~
      get[Option[String]](5) ~
      get[Option[String]](6) ~
      get[Option[String]](7) ~
      get[Option[DateTime]](8) ~
      get[Option[DateTime]](9) ~
      get[Option[Double]](10) ~
      get[Option[Double]](11) ~
      get[Option[String]](12) ~
      get[Option[String]](13) ~
      get[Option[String]](14) ~
      get[Option[String]](15) ~
      get[Option[String]](16) ~
      get[Option[String]](17) ~
      get[Option[String]](18) ~
      get[Option[String]](19) ~
      get[Option[String]](20) ~
      get[Option[String]](21) ~
      get[Option[String]](22) ~
      get[Option[String]](23) ~
      get[Option[String]](24) ~
      get[Option[String]](25) ~
      get[Option[String]](26) ~
      get[Option[String]](27) ~
      get[Option[String]](28) ~
      get[Option[Double]](29) map {
        // The ~ chain nests pairs to the left, so this pattern takes the 29 values apart in the
        // same order as the columns above.
        case comment ~ year ~ codification ~ point ~ pump ~ meter ~ indexorvolume ~ measurementDate ~ endDate ~ round ~ readingCoefficient ~ username ~ siret ~ userType ~ municipalityCode ~ municipalityName ~ cadastralParcel ~ parcel ~ section ~ watershed ~ idUge ~ nameUge ~ idUnderUge ~ nameUnderUge ~ sampleType ~ sampleNature ~ repPump ~ repCounter ~ workDepth =>
          ActualConsumptionSurvey(comment, year, codification, point, pump, meter, indexorvolume, measurementDate, endDate, round, readingCoefficient, username, siret, userType, municipalityCode, municipalityName, cadastralParcel, parcel, section, watershed, idUge, nameUge, idUnderUge, nameUnderUge, sampleType, sampleNature, repPump, repCounter, workDepth)
      }
  }

  /**
   * Fails with a JsError when "id" is absent or not an integer.
   */
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]
}
