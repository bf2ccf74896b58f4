// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): the shared RPC exchange.
package fr.belrabex.rabbitmq.api

object RoutingStore {
  /** Direct exchange on which every RPC routing key is bound. */
  final val RPC_EXCHANGE = "RPC_EXCHANGE"
}
