// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): routing keys of UserRouting, one per name the code uses.
package fr.belrabex.rabbitmq.api.constant

object UserRouting {
  final val USER_CHECK_ALLOW_SITES = "USER_CHECK_ALLOW_SITES"
  final val USER_SITE_AVAILABLE = "USER_SITE_AVAILABLE"
}
