/*
 * Maps a row of prelevements to Sample and writes it as JSON. It also reads the ids that requests
 * use to name a sample or a station. The parser needs the sample number, qualitometer, start date
 * and start hour to be non-null and reads the fourteen other columns as Option. Since the sample
 * number is per qualitometer, a sample is named by the pair (qualitometer, sample number) that
 * sampleReads returns.
 */
package model

import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.JodaWrites._
import play.api.libs.json._

/**
 * A sample (prelevements) taken at a qualitometer during an operation; its number is per qualitometer.
 */
case class Sample(id: Double,
                  qualitometer: Double,
                  startDate: DateTime,
                  startHour: DateTime,
                  operation: Option[Double] = None,
                  comment: Option[String] = None,
                  producer: Option[Double] = None,
                  producerRef: Option[String] = None,
                  support: Option[String] = None,
                  piezometerLevel: Option[Double] = None,
                  representativeness: Option[String] = None,
                  operator: Option[String] = None,
                  startDepth: Option[Double] = None,
                  endDepth: Option[Double] = None,
                  laboratoryNumber: Option[String] = None,
                  laboratory: Option[Double] = None,
                  laboratoryRef: Option[String] = None,
                  fraction: Option[String] = None)

object Sample {
  val parser: RowParser[Sample] = {
    // numprelevement becomes id, and the columns ending in "principal" feed the main producer,
    // support, laboratory and fraction fields. A null in any of the first four columns fails the
    // row.
    get[Double]("numprelevement") ~
      get[Double]("codequalitometre") ~
      get[DateTime]("datedebut") ~
      get[DateTime]("heuredebut") ~
      get[Option[Double]]("codeoperation") ~
      get[Option[String]]("commentaire") ~
      get[Option[Double]]("codeproducteurprincipal") ~
      get[Option[String]]("referenceproducteurprincipal") ~
      get[Option[String]]("codesupportprincipal") ~
      get[Option[Double]]("niveaupiezoavantprelevement") ~
      get[Option[String]]("representativite") ~
      get[Option[String]]("operateur") ~
      get[Option[Double]]("profdebut") ~
      get[Option[Double]]("proffin") ~
      get[Option[String]]("numlaboprincipal") ~
      get[Option[Double]]("codelaboprincipal") ~
      get[Option[String]]("referencelaboprincipal") ~
      get[Option[String]]("codefractionprincipal") map {
      // Values bind by position, so the names here must follow the get order exactly. For example,
      // "codesupportprincipal" lands in support and "codefractionprincipal" in fraction.
      case id ~ qualitometer ~ startDate ~ startHour ~ operation ~ comment ~ producer ~ producerRef ~ support ~
        piezometerLevel ~ representativeness ~ operator ~ startDepth ~ endDepth ~ laboratoryNumber ~ laboratory ~
        laboratoryRef ~ fraction =>
        Sample(id, qualitometer, startDate, startHour, operation, comment, producer, producerRef, support,
          piezometerLevel, representativeness, operator, startDepth, endDepth, laboratoryNumber, laboratory,
          laboratoryRef, fraction)
    }
  }

  /**
   * Json.writes leaves out None fields, so a sample without a comment gives no "comment" key. The
   * dates are written through JodaWrites.
   */
  implicit val writes: OWrites[Sample] = Json.writes[Sample]

  /**
   * Reads {"qualitometer": station id, "id": sample number} as (station id, sample number).
   */
  val sampleReads: Reads[(Int, Int)] = (
    (JsPath \ "qualitometer").read[Int] and
      (JsPath \ "id").read[Int]
    ).tupled

  /**
   * Reads the station id of {"id": station id}.
   */
  val idRead: Reads[Double] = (JsPath \ "id").read[Double]
}
