// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): routing keys of StationRouting, one per name the code uses.
package fr.belrabex.rabbitmq.api.constant

object StationRouting {
  final val STATION_PIEZOMETER_ID_READ = "STATION_PIEZOMETER_ID_READ"
  final val STATION_PIEZOMETER_READ = "STATION_PIEZOMETER_READ"
  final val STATION_QUALITOMETER_CONTRIBUTOR_LINK_ALL_READ = "STATION_QUALITOMETER_CONTRIBUTOR_LINK_ALL_READ"
  final val STATION_QUALITOMETER_NETWORK_LINK_ALL_READ = "STATION_QUALITOMETER_NETWORK_LINK_ALL_READ"
}
