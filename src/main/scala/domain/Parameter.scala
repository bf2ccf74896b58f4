/*
 * Holds a parameter record with a JSON writer and a hand-built reader that requires code and name.
 */
package domain

import play.api.libs.json.{JsPath, Reads, Writes}
import play.api.libs.functional.syntax._
import ai.x.play.json.Jsonx

case class Parameter(code:String, name:String, calculate: Option[String] = None, computedParameterCode: Option[String] = None)

object Parameter { 

    implicit val writes: Writes[Parameter] = Jsonx.formatCaseClass[Parameter]

    /**
     * A missing or null calculate or computedParameterCode reads as None, while a missing code or
     * name fails the read.
     */
    implicit val reads: Reads[Parameter] = (
      (JsPath \ "code").read[String] and
      (JsPath \ "name").read[String] and
      (JsPath \ "calculate").readNullable[String] and
      (JsPath \ "computedParameterCode").readNullable[String]
    )(Parameter.apply _)

}
