// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): routing keys of ApplicationStatisticRouting, one per name the code uses.
package fr.belrabex.rabbitmq.api.constant

object ApplicationStatisticRouting {
  final val STATISTIC_USER_CREATE = "STATISTIC_USER_CREATE"
}
