// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): an RPC server declared by its table.
package fr.belrabex.rabbitmq.api

import com.rabbitmq.client.Delivery
import play.api.libs.json.{JsValue, Json}

/**
 * Constructing the implementing class serves its table (queue, exchange, entries of handler, routing key, input hint):
 * each request body is parsed as JSON and given as is to the handler of its routing key, whose String is the reply.
 */
trait RPC {
  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])

  initRPC() match {
    case (queue, exchange, entries) =>
      Broker.serve(queue, exchange, entries.map { case (handler, key, _) =>
        key -> ((d: Delivery) => handler(Json.parse(d.getBody)))
      }.toMap)
  }
}
