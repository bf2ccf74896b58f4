/*
 * Keeps a water-mass link as three optional strings, parsed with Anorm from a row's code_me,
 * libelle and code_europeen columns. Its JSON writer emits codeMe, label and codeEu and leaves out
 * any key whose value is None. A separate reader takes a number from a codequalitometre field.
 */
package model

import anorm._
import anorm.SqlParser.get
import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

case class WaterMassLinkQualitometer(codeMe: Option[String],
                                    label: Option[String],
                                    codeEu: Option[String])

/**
  * Qualitometer model companion object
  */
object WaterMassLinkQualitometer {

  /**
    * Parser
    */
  val parser: RowParser[WaterMassLinkQualitometer] = {
    get[Option[String]]("code_me") ~
    get[Option[String]]("libelle") ~
    get[Option[String]]("code_europeen") map {
      // The ~ pattern unpacks values in the order the columns are chained, so reordering only one
      // side would swap fields.
      case codeMe ~ label ~ codeEu =>
        WaterMassLinkQualitometer(codeMe, label, codeEu)
    }
  }

  /**
    * Serializer
    */
  implicit val waterMassLinkQualitometerWrites: Writes[WaterMassLinkQualitometer] = (
    (JsPath \ "codeMe").writeNullable[String] and
    (JsPath \ "label").writeNullable[String] and
    (JsPath \ "codeEu").writeNullable[String]
  )(unlift(WaterMassLinkQualitometer.unapply))

  /**
    * Deserializer
    */
  val waterMassLinkQualitometerReads: Reads[Double] = (JsPath \ "codequalitometre").read[Double]

}
