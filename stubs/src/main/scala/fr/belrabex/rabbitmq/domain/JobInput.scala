// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): the body of a job message.
package fr.belrabex.rabbitmq.domain

import play.api.libs.json.{JsValue, Json, OFormat}

case class JobInput(jobExecutionId: Long, parameters: Option[JsValue] = None)

object JobInput {
  implicit val format: OFormat[JobInput] = Json.format[JobInput]
}
