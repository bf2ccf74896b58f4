// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): a job consumer subscribed to a topic.
package fr.belrabex.rabbitmq.api

import fr.belrabex.rabbitmq.domain.JobInput
import fr.belrabex.rabbitmq.util.LogUtil
import play.api.libs.json.Json

/**
 * Constructing the implementing class binds a durable queue, named by the topic pattern getRoutingKey(), to the topic
 * exchange; each message calls execute with its actual routing key and the JobInput read from its body.
 */
trait Model {
  def getRoutingKey(): String

  def execute(routingKey: String, message: JobInput): Unit

  val logUtil: LogUtil = new LogUtil()

  Broker.subscribe(getRoutingKey(), getRoutingKey()) { d =>
    execute(d.getEnvelope.getRoutingKey, Json.parse(d.getBody).as[JobInput])
  }
}
