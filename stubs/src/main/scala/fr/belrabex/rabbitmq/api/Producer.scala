// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): sending RPC requests and topic messages.
package fr.belrabex.rabbitmq.api

import play.api.libs.json.{Json, Reads}

import scala.concurrent.{ExecutionContext, Future}

trait Producer {
  /** Publishes `message` on RPC_EXCHANGE with `routingKey`; completes with the reply decoded as T. */
  def sendRPC[T](routingKey: String, message: String)(implicit reads: Reads[T]): Future[T] =
    Broker.request(routingKey, message).map(reply => Json.parse(reply).as[T])(ExecutionContext.global)

  /** Publishes `message` on the topic exchange with `routingKey`. */
  def sendTopic(routingKey: String, message: String): Unit = Broker.publishTopic(routingKey, message)
}
