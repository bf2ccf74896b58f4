// Stands in for the maker's messaging library (fr.belrabex.rabbitmq): routing keys of FileRouting, one per name the code uses.
package fr.belrabex.rabbitmq.api.constant

object FileRouting {
  final val FILE_GET_STATION_PICTURES = "FILE_GET_STATION_PICTURES"
  final val FILE_GET_URL_COMPRESS_PICTURE = "FILE_GET_URL_COMPRESS_PICTURE"
}
