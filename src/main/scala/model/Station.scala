/*
 * Holds a station read from JSON: its id and code, plus an optional name, nature, dates,
 * coordinates with projection, altitude, and codes for town, contact, watershed and state. A read
 * needs id as an Int and code as a String. Every other key may be missing or null and then gives
 * None, but a value of the wrong type fails the whole read.
 */
package model

import org.joda.time.DateTime
import play.api.libs.json._
import play.api.libs.json.JodaReads._
import play.api.libs.functional.syntax._

/**
 * code is a var, so it can be reassigned after reading, and equals and hashCode then use the new
 * value.
 */
case class Station(id: Int, var code: String, name: Option[String] = None, nature: Option[Int] = None, creation: Option[DateTime] = None, x: Option[Double] = None,
  y: Option[Double] = None, projection: Option[Int] = None, altitude: Option[Double] = None, cote: Option[Int] = None, fieldMode: Option[Int] = None,
  townCode: Option[String] = None, contactCode: Option[Int] = None, designation: Option[String] = None,
  waterSourceType: Option[String] = None, watershedCode: Option[Double] = None,
  stateCode: Option[Double] = None, updateDate: Option[DateTime] = None)

object Station {

  /**
   * Each reader maps positionally onto Station.apply, so this order must match the constructor's.
   * Swapping neighbours of the same type, such as x and y, would still compile but fill the wrong
   * fields.
   */
  implicit val reads: Reads[Station] = (
    (JsPath \ "id").read[Int] and
    (JsPath \ "code").read[String] and
    (JsPath \ "name").readNullable[String] and
    (JsPath \ "nature").readNullable[Int] and
    (JsPath \ "creation").readNullable[DateTime] and
    (JsPath \ "x").readNullable[Double] and
    (JsPath \ "y").readNullable[Double] and
    (JsPath \ "projection").readNullable[Int] and
    (JsPath \ "altitude").readNullable[Double] and
    (JsPath \ "cote").readNullable[Int] and
    (JsPath \ "fieldMode").readNullable[Int] and
    (JsPath \ "townCode").readNullable[String] and
    (JsPath \ "contactCode").readNullable[Int] and
    (JsPath \ "designation").readNullable[String] and
    (JsPath \ "waterSourceType").readNullable[String] and
    (JsPath \ "watershedCode").readNullable[Double] and
    (JsPath \ "stateCode").readNullable[Double] and
    (JsPath \ "updateDate").readNullable[DateTime])(Station.apply _)

}
