/*
 * Builds Landmark values for a piezometer, either from ADES XML or from a database row, and writes
 * them as JSON. parseAdes turns each XML element into one Landmark carrying the piezometer id it
 * is given. The row parser reads the same six fields by column position, and landmarkWrites
 * outputs them, leaving out endDate and comment when they are absent.
 */
package model

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

case class Landmark(idPiezo : Long, startDate : DateTime, endDate : Option[DateTime], height : Double, origin : Int, comment : Option[String])

object Landmark {

  /**
   * Dates in the XML are plain yyyy-MM-dd days, and parseDateTime gives midnight of that day in
   * the default time zone.
   */
  private val dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd")

  import anorm.{RowParser, ~}
  import anorm.SqlParser._
  import scala.util.Try
  import scala.xml.NodeSeq
  import play.api.libs.functional.syntax._
  import play.api.libs.json.{Writes, JsPath}
  import play.api.libs.json.JodaWrites._

  /**
   * An empty or unparsable end date becomes None through Try, so an open validity period reads as
   * having no end. An empty comment element also becomes None.
   */
  def parseAdes(xml : NodeSeq, idPiezo : Long) : Seq[Landmark] = {
    // A missing start date, height or origin code throws and fails the whole sequence.
    xml.map(landmark =>
            Landmark(idPiezo
                , dateFormat.parseDateTime((landmark \"DateDebValiditeReperePointEau").text)
                , Try(dateFormat.parseDateTime((landmark \ "DateFinValiditeReperePointEau").text)).toOption
                , (landmark \ "HauteurReperePointEau").text.toDouble
                , (landmark \ "RefAltimetriquePointEau" \ "NatureRefAltimetrique" \ "CdNatureRefAltimetrique").text.toInt
                , Option((landmark \ "ComReperePointEau").text).filter(_.nonEmpty)
              )
          )
  }

  implicit val parser : RowParser[Landmark] = {
    // Columns are read by position starting at 1, so the query's select order must match these
    // fields.
    get[Long](1) ~
    get[DateTime](2) ~
    get[Option[DateTime]](3) ~
    get[Double](4) ~
    get[Int](5) ~
    get[Option[String]](6) map {
      case idPiezo ~ startDate ~ endDate ~ height ~ origin ~ comment =>
        Landmark(idPiezo, startDate, endDate, height, origin, comment)
    }
  }

  /**
   * writeNullable omits endDate and comment when they are None. The dates are written through the
   * JodaWrites implicits imported above.
   */
  implicit val landmarkWrites : Writes[Landmark] = (
    (JsPath \ "idPiezo").write[Long] and
    (JsPath \ "startDate").write[DateTime] and
    (JsPath \ "endDate").writeNullable[DateTime] and
    (JsPath \ "height").write[Double] and
    (JsPath \ "origin").write[Int] and
    (JsPath \ "comment").writeNullable[String]
  )(unlift(Landmark.unapply))

}
